/*
 * Expands a rectangle into its four corner points, placed at the index given by each PointQuadrant
 * ordinal so a corner can be looked up by quadrant.
 */
package com.cyvedor.pictapgo.util

import android.graphics.PointF
import android.graphics.RectF
import com.cyvedor.pictapgo.data.transform.PointQuadrant

fun RectF.toCornerPoints(): Array<PointF> {
  // Each index from 0 to 3 must equal the ordinal of one of the four listed quadrants; otherwise
  // the else branch throws.
  return Array(4) {
    when {
      it == PointQuadrant.TOP_LEFT.ordinal -> PointF(left, top)
      it == PointQuadrant.TOP_RIGHT.ordinal -> PointF(right, top)
      it == PointQuadrant.BOTTOM_LEFT.ordinal -> PointF(left, bottom)
      it == PointQuadrant.BOTTOM_RIGHT.ordinal -> PointF(right, bottom)
      else -> throw IllegalArgumentException("Unhandled PointQuadrant case")
    }
  }
}
