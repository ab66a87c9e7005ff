package com.cyvedor.pictapgo.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * Read access to the photos on the device. The activity hands itself over once in onCreate
 * (attach); requests and their results then go through its PermissionFragment.
 */
object StoragePermissionHandler {

    internal const val REQUEST_PERMISSION = 1

    private const val PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE

    private val grantedRelay = BehaviorRelay.create<Boolean>()
    private val resultsRelay = PublishRelay.create<Boolean>()

    /**
     * One value after each refused request: whether the request may still be shown again (the
     * rationale flag). False means the user blocked it, so only the app settings can grant it.
     * A grant sends nothing here; it arrives through permissionUpdates.
     */
    val permissionResults: Observable<Boolean> = resultsRelay

    /**
     * Adds the activity's PermissionFragment. When the activity starts fresh (not restored) without
     * the permission, the permission is requested at once, so the first refusal can be told from a
     * block.
     */
    fun attach(activity: AppCompatActivity) {
        val fragment = PermissionFragment.of(activity)
        refresh(activity)
        if (fragment.askStorageOnStart) {
            fragment.askStorageOnStart = false
            if (!hasStoragePermission(activity)) requestPermission(activity)
        }
    }

    fun hasStoragePermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED

    /**
     * Whether the permission is granted: the current value on subscribing (once an activity is
     * attached), then each change.
     */
    fun permissionUpdates(): Observable<Boolean> = grantedRelay.distinctUntilChanged()

    /**
     * Write access is asked in the same request, since the app saves its pictures to the shared
     * Pictures folder (older Android versions need it for that); read access decides the result.
     */
    fun requestPermission(activity: AppCompatActivity) {
        PermissionFragment.of(activity).requestPermissions(
                arrayOf(PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
    }

    internal fun refresh(context: Context) {
        grantedRelay.accept(hasStoragePermission(context))
    }

    internal fun onPermissionResult(activity: Activity, grantResults: IntArray) {
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        grantedRelay.accept(granted)
        if (!granted) {
            resultsRelay.accept(ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION))
        }
    }
}
