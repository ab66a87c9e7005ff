/*
 * Models the crop screen as a sealed set of states: an idle start, crop and rotate modes that
 * carry image size, aspect and rotation, and data-free applied and cancelled outcomes.
 */
package com.cyvedor.pictapgo.crop

sealed class CropState {
    object Idle : CropState()

    data class CropMode(
            val imageLoaded: Boolean,
            val imageWidth: Float,
            val imageHeight: Float,
            val aspect: Float,
            val rotation: Float
    ): CropState()

    data class RotateMode(
            val imageLoaded: Boolean,
            val imageWidth: Float,
            val imageHeight: Float,
            val aspect: Float,
            val rotation: Float
    ): CropState()

    object Applied : CropState()

    object Cancelled : CropState()
}
