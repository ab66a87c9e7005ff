/*
 * Runs every given filter once on a throwaway 2x2 ARGB bitmap as an Rx consumer, recycling each
 * output and then the input.
 */
package com.cyvedor.pictapgo.recipe

import android.graphics.Bitmap

import io.reactivex.functions.Consumer

object FilterPreloader : Consumer<List<Filter>> {
    override fun accept(filters: List<Filter>) {
        val dummyBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        filters.forEach { filter ->
            filter.fullyProcessImage(dummyBitmap).recycle()
        }
        dummyBitmap.recycle()
    }
}
