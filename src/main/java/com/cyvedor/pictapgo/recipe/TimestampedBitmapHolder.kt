/*
 * Stores bitmaps like JniBitmapHolder and also records the wall-clock time of each store in
 * lastUpdateMillis, which callers can compare against earlier readings.
 */
package com.cyvedor.pictapgo.recipe

import android.graphics.Bitmap

import com.jni.bitmap_operations.JniBitmapHolder

class TimestampedBitmapHolder : JniBitmapHolder() {
    override fun storeBitmap(bitmap: Bitmap) {
        super.storeBitmap(bitmap)
        updateTimestamp()
    }

    /**
     * Stays -1 until the first storeBitmap(bitmap) call.
     */
    var lastUpdateMillis = -1L; private set
    private fun updateTimestamp() {
        lastUpdateMillis = System.currentTimeMillis()
    }
}
