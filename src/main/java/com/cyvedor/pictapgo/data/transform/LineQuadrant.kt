/*
 * Box sides, whose ordinals Box.sideLine shifts by quarter turns.
 */
package com.cyvedor.pictapgo.data.transform

enum class LineQuadrant {
    TOP_RIGHT_OR_TOP,
    BOTTOM_RIGHT_OR_RIGHT,
    BOTTOM_LEFT_OR_BOTTOM,
    TOP_LEFT_OR_LEFT,
}
