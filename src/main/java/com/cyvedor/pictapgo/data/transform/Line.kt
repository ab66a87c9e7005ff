/*
 * Represents a line through two points as slope m and intercept b, both NaN when it is vertical,
 * and gives the distance between the points as length. intersectionWith treats both lines as
 * infinite and solves for the crossing point. Equality compares the two defining points, so two
 * pairs of points on the same line are unequal.
 */
package com.cyvedor.pictapgo.data.transform

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Line(private val point1: PointF, private val point2: PointF) {

    /**
     * Equal x coordinates mark a vertical line with NaN slope; (0,0) and (2,4) give m = 2 and b =
     * 0.
     */
    val m: Float = when {
        (point1.x - point2.x == 0f) -> Float.NaN
        else -> (point1.y - point2.y) / (point1.x - point2.x)
    }
    val b = when {
        m.isNaN() -> Float.NaN
        else -> point1.let { it.y - m * it.x }
    }
    private val xLength = abs(point1.x - point2.x)
    private val yLength = abs(point1.y - point2.y)
    val length = sqrt(xLength * xLength + yLength * yLength)

    /**
     * A NaN slope places the second point length units along +y. Otherwise atan gives an angle in
     * (-π/2, π/2), so for any finite slope x grows; slope 1 with length √2 gives (x+1, y+1).
     */
    constructor(point1: PointF, slope: Float, length: Float)
            : this(point1, when {
            (slope.isNaN()) -> PointF(point1.x, point1.y + length)
            else -> {
                val radians = atan(slope)
                PointF(
                    point1.x + cos(radians) * length,
                    point1.y + sin(radians) * length
                )
            }
        }
    )

    fun intersectionWith(line: Line): PointF? {
        // Equal slopes mean parallel lines, so there is no single crossing point.
        if (m == line.m) return null
        val x: Float
        val y: Float
        when {
            // This line is vertical, so x is its fixed x and y comes from the other line's
            // equation.
            m.isNaN() -> {
                x = point1.x
                y = line.m * x + line.b
            }
            line.m.isNaN() -> {
                x = line.point1.x
                y = m * x + b
            }
            else -> {
                // Solves m·x + b = m'·x + b' for x. Evaluating y on the flatter line keeps the
                // rounding error in x from being multiplied by the steeper slope.
                x = (line.b - b) / (m - line.m)
                y = (
                        if (abs(line.m) < abs(m)) line else this
                        ).let {
                            it.m * x + it.b
                    }
            }
        }
        return PointF(x, y)
    }

    /**
     * PointF equality compares coordinates, so lines built from equal points in the same order are
     * equal, while reversed points are not.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Line -> {
                if (this.point1 == other.point1 && this.point2 == other.point2) {
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    /**
     * Uses the same two points as equals, so equal lines hash equally.
     */
    override fun hashCode(): Int {
        var result = point1.hashCode()
        result = 31 * result + point2.hashCode()
        return result
    }

    override fun toString(): String {
        return "Line(point1=$point1" +
                ", point2=$point2" +
                ", m=$m" +
                ", b=$b" +
                ", xLength=$xLength" +
                ", yLength=$yLength" +
                ", length=$length" +
                ")"
    }
}
