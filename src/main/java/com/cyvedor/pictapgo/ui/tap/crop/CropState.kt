/*
 * These are the view states that transformer builds from domain results: Loading for Idle, and
 * CropMode or RotateMode carrying image size, aspect and rotation. useSolidBackground is read from
 * OnboardingPrefs for each result.
 */
package com.cyvedor.pictapgo.ui.tap.crop

sealed class CropState {
    data class Loading(val useSolidBackground: Boolean) : CropState()
    data class CropMode(
            val useSolidBackground: Boolean,
            val imageLoaded: Boolean,
            val imageWidth: Float,
            val imageHeight: Float,
            val aspect: Float,
            val rotationAngle: Float
    ): CropState()
    data class RotateMode(
            val useSolidBackground: Boolean,
            val imageLoaded: Boolean,
            val imageWidth: Float,
            val imageHeight: Float,
            val aspect: Float,
            val rotationAngle: Float
    ): CropState()
}
