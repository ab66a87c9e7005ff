package com.cyvedor.pictapgo.ui.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View

/**
 * Shows the full-size final image on the share screen. It draws in a software layer, because a
 * hardware canvas refuses bitmaps above its size limit.
 */
class LargeImageView(context: Context, attributeSet: AttributeSet) : AppCompatImageView(context, attributeSet) {

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
