/*
 * Linear interpolation: f=0 gives a, f=1 gives b, f=0.5 their midpoint.
 */
package com.cyvedor.pictapgo.recipe

object LerpFunction {
    fun lerp(a: Float, b: Float, f: Float) = a + f * (b - a)
}
