/*
 * Maps integer slider positions onto float ranges and back.
 */
package com.cyvedor.pictapgo.crop

/**
 * Value 50, max 100, range -1 to 1 gives 0.0.
 */
fun interpolate(value: Int, max: Int, start: Float, end: Float) =
        value.toFloat() / max * (end - start) + start

/**
 * Truncates toward zero, so a result of 99.9 becomes 99.
 */
fun inverseInterpolate(start: Float, end: Float, value: Float, max: Int): Int =
        ((value - start) / (end - start) * max).toInt()
