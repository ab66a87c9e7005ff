package com.cyvedor.pictapgo.ui.widget

/**
 * What AdjustmentImageView draws: the resized original, the image before the newest step, or the
 * live-filtered preview.
 */
enum class ImageSource {
    ORIGINAL,
    PREVIOUS,
    FILTER
}
