/*
 * These are the user actions that CropView emits; CropController routes Back to the router and
 * maps every other case to a CropAction.
 */
package com.cyvedor.pictapgo.ui.tap.crop

sealed class CropEvent {
    object EnterRotateMode: CropEvent()
    object Save: CropEvent()
    object Back: CropEvent()

    object FlipVertical: CropEvent()
    object FlipHorizontal: CropEvent()
    object EnterCropMode: CropEvent()
    object RotateClockwise: CropEvent()
    object RotateAnticlockwise: CropEvent()

    data class Reset(val isCropMode: Boolean): CropEvent()
    data class AspectChanged(val newAspect: Float): CropEvent()
    data class RotationChanged(val newRotation: Float): CropEvent()
}
