/*
 * Folds a stream of permission states into edit results, starting from a storage-permission
 * request that shows the rationale. The scan emits that starting result first. Results that report
 * pending state read it from the given editor when each permission state arrives.
 */
package com.cyvedor.pictapgo.crop

import android.Manifest
import android.content.pm.PackageManager
import com.cyvedor.pictapgo.PicTapGoApp
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.functions.BiFunction

fun createTransformer(editDomain: PhotoEditor) = object : ObservableTransformer<PermissionState, EditResult> {
    override fun apply(upstream: Observable<PermissionState>): Observable<EditResult> {
        return upstream.scan(EditResult.StoragePermissionRequired(true), BiFunction<EditResult, PermissionState, EditResult> { previousResult, action ->
            when (action) {
                is PermissionState.StoragePermissionRequired ->
                    EditResult.StoragePermissionRequired(action.shouldShowRationale)
                // Granted is not taken on its own: storage read permission is checked again, and a
                // failed check asks for permission with rationale.
                PermissionState.Granted ->
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(PicTapGoApp.instance, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        EditResult.Idle(editDomain.hasPendingState())
                    } else {
                        EditResult.StoragePermissionRequired(true)
                    }
                is PermissionState.Denied ->
                    EditResult.Idle(editDomain.hasPendingState())
                PermissionState.CameraPermissionBlocked ->
                    EditResult.CameraPermissionBlocked(editDomain.hasPendingState())
                // PermissionReady repeats the previous result, so the starting request is emitted
                // again if this state arrives first.
                PermissionState.PermissionReady -> previousResult
            }
        })
    }
}
