/*
 * Lists the user actions on the crop screen as one closed set, so the presenter can tell each kind
 * apart; aspect, rotation, step direction and mode values travel in the data classes.
 */
package com.cyvedor.pictapgo.crop

sealed class  CropAction {
    object Initialize: CropAction()
    object  EnterCropMode: CropAction()
    object ExitCropMode: CropAction()
    data class ChangeAspect(val newAspect: Float): CropAction()
    data class ChangeRotation(val newRotation: Float): CropAction()
    data class ChangeRotationStep(val clockwise: Boolean): CropAction()
    object Apply: CropAction()
    data class Reset(val isCropMode: Boolean): CropAction()
    object FlipHorizontal: CropAction()
    object FlipVertical: CropAction()
}
