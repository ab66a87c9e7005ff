/*
 * Holds an angle as a float in radians, with a degrees view and a copy wrapped into [0, 2π). Its
 * operators work on the radian values and each returns a new Angle, so an operand is never
 * changed. The constructor reads its value as degrees when isRadians is false. Equality and
 * hashing compare the exact radian value, so 0 and 2π are unequal unless both are normalized
 * first.
 */
package com.cyvedor.pictapgo.data.transform

import kotlin.math.PI

class Angle(radians: Float, isRadians: Boolean = true) {
    /**
     * Degrees are worked out from radians on each read, and setting degrees rewrites radians, so
     * radians is the only stored state; radians π/2 reads as 90.
     */
    var degrees: Float
        get() = radians * 180f / PI.toFloat()
        set(value) {
            radians = value * PI.toFloat() / 180f
        }

    /**
     * Steps by whole turns until the value lies in [0, 2π), e.g. -π/2 becomes 3π/2 (270°); the
     * loop count grows with the size of the input, and the receiver is left unchanged.
     */
    val normalized: Angle
        get() {
            var result = radians
            while (result >= 2f * PI.toFloat()) {
                result -= 2f * PI.toFloat()
            }
            while (result < 0f) {
                result += 2f * PI.toFloat()
            }
            return Angle(result)
        }

    var radians: Float

    init {
        // Degree input is converted once here, e.g. Angle(90f, false) stores π/2.
        this.radians = when (isRadians) {
            true -> radians
            false -> (radians * PI.toFloat()) / 180f
        }
    }

    /**
     * A bare Float is compared as radians, and both cases use exact float equality, so rounding
     * from a degree conversion can make two close angles unequal.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Angle -> (this.radians == other.radians)
            is Float -> (this.radians == other)
            else -> false
        }
    }

    override fun hashCode(): Int {
        return radians.hashCode()
    }

    operator fun compareTo(other: Angle): Int {
        return this.radians.compareTo(other.radians)
    }

    operator fun compareTo(other: Float): Int {
        return this.radians.compareTo(other)
    }

    operator fun plus(other: Angle): Angle {
        return Angle(this.radians + other.radians)
    }

    operator fun plus(other: Float): Angle {
        return Angle(this.radians + other)
    }

    operator fun minus(other: Angle): Angle {
        return Angle(this.radians - other.radians)
    }

    operator fun minus(other: Float): Angle {
        return Angle(this.radians - other)
    }

    operator fun times(other: Angle): Angle {
        return Angle(this.radians * other.radians)
    }

    operator fun times(other: Float): Angle {
        return Angle(this.radians * other)
    }

    operator fun div(other: Angle): Angle {
        return Angle(this.radians / other.radians)
    }

    operator fun div(other: Float): Angle {
        return Angle(this.radians / other)
    }

    /**
     * Kotlin's % keeps the dividend's sign, so -1 % 2π stays -1, whereas normalized would give 2π
     * - 1.
     */
    operator fun rem(other: Float): Angle {
        return Angle(this.radians % other)
    }

    operator fun unaryMinus(): Angle {
        return Angle(-this.radians)
    }
}

/**
 * Float * Angle reuses Angle.times, so the order of operands does not matter; Float / Angle
 * divides the float by the radians, e.g. 1f / Angle(2f) gives Angle(0.5f).
 */
operator fun Float.times(other: Angle) = other.times(this)
operator fun Float.div(other: Angle) = Angle(this / other.radians)
