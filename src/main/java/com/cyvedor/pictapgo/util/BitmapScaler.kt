/*
 * Resizes a bitmap to about a target pixel count, keeping its aspect ratio, or returns null when
 * memory runs out.
 */
package com.cyvedor.pictapgo.util

import android.graphics.Bitmap

object BitmapScaler {
	fun scaleToPixelCount(bitmap: Bitmap, pixelCount: Int): Bitmap? {
		// Scaling each side by the square root of the pixel ratio scales the area by the ratio:
		// 4000x3000 toward 3,000,000 gives 0.5, so 2000x1500.
		val scale = Math.sqrt(pixelCount.toDouble()) / Math.sqrt((bitmap.width * bitmap.height).toDouble())
		val width = (bitmap.width * scale).toInt()
		val height = (bitmap.height * scale).toInt()
		try {
			return Bitmap.createScaledBitmap(bitmap, width, height, false)
		} catch (e: OutOfMemoryError) {
			e.printStackTrace()
			return null
		}

	}
}
