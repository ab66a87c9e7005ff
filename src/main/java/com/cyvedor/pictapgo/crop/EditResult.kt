/*
 * Outcomes of the editing permission flow; two of them carry whether the editor has pending state.
 */
package com.cyvedor.pictapgo.crop

sealed class EditResult {
    data class StoragePermissionRequired(val shouldShowRationale: Boolean) : EditResult()
    data class CameraPermissionBlocked(val editDomainHasImage: Boolean) : EditResult()
    data class Idle(val editDomainHasImage: Boolean) : EditResult()
}
