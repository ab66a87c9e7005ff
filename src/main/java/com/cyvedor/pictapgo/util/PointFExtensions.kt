/*
 * Vector addition, subtraction, rotation and scaling for PointF; each returns a new point and
 * leaves the receiver unchanged.
 */
package com.cyvedor.pictapgo.util

import android.graphics.PointF
import com.cyvedor.pictapgo.data.transform.Angle
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

operator fun PointF.plus(other: PointF) = PointF(x + other.x, y + other.y)
operator fun PointF.minus(other: PointF) = PointF(x - other.x, y - other.y)

/**
 * Converts to polar form around center, adds the angle and converts back; for example, (1,0)
 * rotated about (0,0) by π/2 gives about (0,1).
 */
fun PointF.rotateAround(angle: Angle, center: PointF): PointF {
  val dX = x - center.x
  val dY = y - center.y
  val distance = sqrt(dX * dX + dY * dY)
  val newAngle = atan2(dY.toDouble(), dX.toDouble()) + angle.radians

  return PointF(center.x + distance * cos(newAngle).toFloat(), center.y + distance * sin(newAngle).toFloat())
}

fun PointF.scaleAround(scaling: Float, center: PointF): PointF {
  // A scaling of 2 doubles the offset from center, and 0 collapses the point onto it.
  return PointF(center.x + (x - center.x) * scaling, center.y + (y - center.y) * scaling)
}
