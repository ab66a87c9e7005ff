/*
 * Names four corner positions and maps each LineQuadrant value to exactly one of them, with no
 * else branch, so every LineQuadrant needs a case.
 */
package com.cyvedor.pictapgo.data.transform

enum class PointQuadrant {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT;

    companion object {
        fun forLineQuadrant(lineQuadrant: LineQuadrant) = when (lineQuadrant) {
            LineQuadrant.TOP_RIGHT_OR_TOP -> TOP_RIGHT
            LineQuadrant.BOTTOM_RIGHT_OR_RIGHT -> BOTTOM_RIGHT
            LineQuadrant.BOTTOM_LEFT_OR_BOTTOM -> BOTTOM_LEFT
            LineQuadrant.TOP_LEFT_OR_LEFT -> TOP_LEFT
        }
    }

}
