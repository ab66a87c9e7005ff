/*
 * Computes the Euclidean length of a vector from its two components and returns it as a Float.
 */
package com.cyvedor.pictapgo.util

import kotlin.math.hypot

fun <T: Number> distance(xLength: T, yLength: T) = hypot(xLength.toDouble(), yLength.toDouble()).toFloat()
