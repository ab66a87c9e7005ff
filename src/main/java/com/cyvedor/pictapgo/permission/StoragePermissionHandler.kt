package com.cyvedor.pictapgo.permission

import android.Manifest
import android.content.Context
import android.support.v7.app.AppCompatActivity
import io.reactivex.Observable

/**
 * Read access to the photos on the device. The activity hands itself over once in onCreate
 * (attach); requests and their results then go through its PermissionFragment.
 */
object StoragePermissionHandler {

    internal val permission = RuntimePermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1)

    /**
     * One value after each refused request: the rationale flag (false once the user blocked it).
     */
    val permissionResults: Observable<Boolean> = permission.results

    /**
     * Adds the activity's PermissionFragment. When the activity starts fresh without the
     * permission (no fragment restored from an earlier instance), the permission is requested at
     * once, so the first refusal can be told from a block. Attach this handler before CameraHandler.
     */
    fun attach(activity: AppCompatActivity) {
        val startsFresh = PermissionFragment.find(activity) == null
        PermissionFragment.of(activity)
        permission.refresh(activity)
        if (startsFresh && !hasStoragePermission(activity)) requestPermission(activity)
    }

    fun hasStoragePermission(context: Context): Boolean = permission.isGranted(context)

    fun permissionUpdates(): Observable<Boolean> = permission.updates()

    /**
     * Write access is asked in the same request, since the app saves its pictures to the shared
     * Pictures folder (older Android versions need it for that); read access decides the result.
     */
    fun requestPermission(activity: AppCompatActivity) {
        permission.request(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }
}
