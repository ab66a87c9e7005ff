package com.cyvedor.pictapgo.ui.tap.crop

/**
 * CropController maps every event except Back to a CropAction; Back only navigates.
 */
sealed class CropEvent {
    object Cancel: CropEvent()
    object Save: CropEvent()
    object Back: CropEvent()

    object Lock: CropEvent()
    object Flip: CropEvent()
    object Confirm: CropEvent()
    object EnableSolidBackground: CropEvent()
    object DisableSolidBackground: CropEvent()

    data class Reset(val isCropMode: Boolean): CropEvent()
    data class AspectChanged(val newAspect: Float): CropEvent()
    data class RotationChanged(val newRotation: Float): CropEvent()
}
