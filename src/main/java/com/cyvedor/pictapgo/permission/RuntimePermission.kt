package com.cyvedor.pictapgo.permission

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
 * One runtime permission as the handlers see it: whether it is granted, and what the user answered
 * to each request. Requests go through the activity's PermissionFragment, which hands the answers
 * back here.
 */
internal class RuntimePermission(private val permission: String, val requestCode: Int) {

    private val grantedRelay = BehaviorRelay.create<Boolean>()
    private val resultsRelay = PublishRelay.create<Boolean>()

    /**
     * One value after each refused request: whether the request may still be shown again (the
     * rationale flag). False means the user blocked it, so only the app settings can grant it.
     * A grant sends nothing here; it arrives through updates.
     */
    val results: Observable<Boolean> = resultsRelay

    /**
     * Whether the permission is granted: the current value on subscribing (once an activity is
     * attached), then each change.
     */
    fun updates(): Observable<Boolean> = grantedRelay.distinctUntilChanged()

    fun isGranted(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The permissions asked in one request; the first is this one, which decides the result.
     */
    fun request(activity: AppCompatActivity, permissions: Array<String> = arrayOf(permission)) {
        PermissionFragment.of(activity).requestPermissions(permissions, requestCode)
    }

    fun refresh(context: Context) {
        grantedRelay.accept(isGranted(context))
    }

    fun onPermissionResult(activity: Activity, grantResults: IntArray) {
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        grantedRelay.accept(granted)
        if (!granted) {
            resultsRelay.accept(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        }
    }
}
