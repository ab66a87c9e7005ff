package com.cyvedor.pictapgo.util

/**
 * The cap on the longest edge of the working images (the editor's resized original and the crop
 * screen's copy). 2048 px stays within the texture size every hardware-accelerated device draws.
 */
object MaxSizeConfig {
    fun maxEdgeLength(): Int = 2048
}
