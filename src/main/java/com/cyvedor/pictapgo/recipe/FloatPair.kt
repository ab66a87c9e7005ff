/*
 * Holds two floats as a point, and treats values above 1.1 as 0..255 bytes. Both values are scaled
 * together, so FloatPair(255f, 0.5f) stores 1.0 and about 0.00196.
 */
package com.cyvedor.pictapgo.recipe

class FloatPair(first: Float, second: Float) {

    var first: Float
        private set
    var second: Float
        private set
    val x: Float get() = first
    val y: Float get() = second

    init {
        if (first > 1.1 || second > 1.1) {
            this.first = first / 255f
            this.second = second / 255f
        } else {
            this.first = first
            this.second = second
        }
    }

    override fun toString(): String {
        return String.format("%.4f,%.4f", first, second)
    }
}
