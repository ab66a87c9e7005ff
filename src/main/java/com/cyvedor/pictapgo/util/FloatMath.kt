/*
 * Float helpers for clamping into a range, checking whether two values share an integer floor or
 * ceiling, and formatting to four decimals.
 */
package com.cyvedor.pictapgo.util

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

fun Float.clamp(minimalValue: Float, maximalValue: Float) = min(maximalValue, max(minimalValue, this))
/**
 * For example, 1.2 and 1.8 share floor 1, while 0.9 and 1.1 share neither floor (0 vs 1) nor
 * ceiling (1 vs 2).
 */
fun Float.isSameFloorOrCeil(other: Float) = floor(this.toDouble()) == floor(other.toDouble()) || ceil(this.toDouble()) == ceil(other.toDouble())
/**
 * Uses the default locale, so the decimal separator may be a comma.
 */
fun Float.format(): String = "%.4f".format(this)
