package com.cyvedor.pictapgo.ui.tap.crop

import com.cyvedor.pictapgo.crop.CropState as CropResult
import com.cyvedor.pictapgo.util.OnboardingPrefs
import io.reactivex.ObservableTransformer

// Maps domain results to the states shown by the crop view
val transformer = ObservableTransformer<CropResult, CropState> { results ->
    results.map { result ->
        when(result) {
            is CropResult.Idle -> CropState.Loading(OnboardingPrefs.isSolidBackground())
            is CropResult.CropMode -> CropState.CropMode(
                    OnboardingPrefs.isSolidBackground(),
                    result.imageLoaded,
                    result.imageWidth,
                    result.imageHeight,
                    result.aspect,
                    result.rotation
            )
            is CropResult.RotateMode -> CropState.RotateMode(
                    OnboardingPrefs.isSolidBackground(),
                    result.imageLoaded,
                    result.imageWidth,
                    result.imageHeight,
                    result.aspect,
                    result.rotation
            )
            else -> throw IllegalArgumentException("Unhandled result")
        }
    }
}
