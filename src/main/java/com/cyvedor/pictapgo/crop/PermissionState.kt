/*
 * Enumerates permission outcomes; only StoragePermissionRequired carries data, a flag for showing
 * a rationale.
 */
package com.cyvedor.pictapgo.crop

sealed class PermissionState {
    object Granted : PermissionState()
    object PermissionReady : PermissionState()
    data class StoragePermissionRequired(val shouldShowRationale: Boolean) : PermissionState()
    object CameraPermissionBlocked : PermissionState()
    object Denied : PermissionState()
}
