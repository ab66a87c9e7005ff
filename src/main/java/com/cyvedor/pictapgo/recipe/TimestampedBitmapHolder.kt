package com.cyvedor.pictapgo.recipe

import android.graphics.Bitmap

import com.jni.bitmap_operations.JniBitmapHolder

class TimestampedBitmapHolder : JniBitmapHolder() {
    /**
     * The timestamp is updated only after the superclass call returns.
     */
    override fun a(bitmap: Bitmap) {
        super.a(bitmap)
        updateTimestamp()
    }

    /**
     * Stays -1 until the first a(bitmap) call.
     */
    var lastUpdateMillis = -1L; private set
    private fun updateTimestamp() {
        lastUpdateMillis = System.currentTimeMillis()
    }
}
