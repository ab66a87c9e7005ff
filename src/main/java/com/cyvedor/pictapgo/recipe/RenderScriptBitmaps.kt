/*
 * Converts a RenderScript Element to the Bitmap.Config with the same pixel layout, and throws
 * IllegalArgumentException when no config matches.
 */
package com.cyvedor.pictapgo.recipe

/**
 * Every unmatched branch yields null, which the trailing elvis turns into the exception, so the
 * function never returns null. For example, PIXEL_RGBA with UNSIGNED_8 returns ARGB_8888.
 */
fun android.renderscript.Element.toBitmapConfig() = when (dataKind) {
    // The RGB kind maps only packed 5-6-5 data. PIXEL_RGB with UNSIGNED_8 gives null here and
    // therefore throws.
    android.renderscript.Element.DataKind.PIXEL_RGB -> when (dataType) {
        android.renderscript.Element.DataType.UNSIGNED_5_6_5 -> android.graphics.Bitmap.Config.RGB_565
        else -> null
    }
    android.renderscript.Element.DataKind.PIXEL_RGBA -> when (dataType) {
        android.renderscript.Element.DataType.UNSIGNED_8 -> android.graphics.Bitmap.Config.ARGB_8888
        android.renderscript.Element.DataType.UNSIGNED_4_4_4_4 -> android.graphics.Bitmap.Config.ARGB_4444
        else -> null
    }
    // An alpha-only element maps to ALPHA_8 whatever its data type.
    android.renderscript.Element.DataKind.PIXEL_A -> android.graphics.Bitmap.Config.ALPHA_8
    else -> null
} ?: throw IllegalArgumentException("Element is not convertible to Bitmap.Config - '$this'")
