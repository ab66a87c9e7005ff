/*
 * A natural cubic spline through knots with increasing x, used here as a tone curve. The second
 * derivatives are solved once, lazily on the first getValue, with a tridiagonal sweep and zero end
 * conditions, and later calls reuse them. Outside the knot range, the end knots' y values are
 * returned.
 */
package com.cyvedor.pictapgo.recipe

class Spline(private val knots: ArrayList<FloatPair> = arrayListOf(FloatPair(0f, 0f), FloatPair(1f, 1f))) {
    constructor(vararg knots: Pair<Float, Float>) : this(ArrayList(knots.map { (x, y) -> FloatPair(x, y) }))

    private var computed = false
    private var secondDerivatives: Array<Float> = arrayOf()

    override fun toString() = with(StringBuilder()) {
        for ((idx, knot) in knots.withIndex()) {
            if (isNotEmpty()) append("; ")
            append("$idx=$knot")
        }
        toString()
    }

    private fun computeSecondDerivatives() {
        if (computed) return
        if (knots.size < 2) throw IllegalArgumentException("Spline needs at least two knots")

        secondDerivatives = Array(knots.size) { 0f }
        val T = Array(knots.size) { 0f }

        // Forward sweep of the tridiagonal solve; T holds the reduced right-hand side. Equal x
        // values in adjacent knots would make these divisions divide by zero.
        for (i in 1 until knots.lastIndex) {
            var sig = (knots[i].x - knots[i - 1].x) / (knots[i + 1].x - knots[i - 1].x)
            val p = sig * secondDerivatives[i - 1] + 2f
            secondDerivatives[i] = (sig - 1f) / p
            T[i] = (knots[i + 1].y - knots[i].y) /
                (knots[i + 1].x - knots[i].x) -
                (knots[i].y - knots[i - 1].y) /
                (knots[i].x - knots[i - 1].x)
            T[i] =
                (6f * T[i] / (knots[i + 1].x - knots[i - 1].x) - sig * T[i - 1]) / p
        }

        secondDerivatives[secondDerivatives.lastIndex] = 0f
        T[T.lastIndex] = 0f

        // Back substitution. Index 0 was never written by the forward loop, so it resolves to 0
        // and gives the natural end condition.
        for (k in knots.size - 2 downTo 0) {
            secondDerivatives[k] = secondDerivatives[k] * secondDerivatives[k + 1] + T[k]
        }

        computed = true
    }

    /**
     * a and b weight the left and right knot. At v = knots[i].x, a=1 and b=0, so the left y is
     * returned exactly and the cubic term vanishes.
     */
    private fun interpolateSegment(i: Int, v: Float): Float {
        val n = i + 1
        val h = knots[n].x - knots[i].x
        val a = (knots[n].x - v) / h
        val b = (v - knots[i].x) / h

        return a * knots[i].y + b * knots[n].y + ((a * a * a - a) * secondDerivatives[i] +
            (b * b * b - b) * secondDerivatives[n]) *
            (h * h) / 6f
    }

    fun getValue(v: Float): Float {
        if (!computed) computeSecondDerivatives()
        if (v <= knots[0].x) return knots[0].y
        if (v >= knots.last().x) return knots.last().y

        var i = 0
        while (i < knots.size - 1) {
            if (knots[i].x <= v && knots[i + 1].x >= v) {
                return interpolateSegment(i, v)
            }
            i += 1
        }

        return interpolateSegment(i, v)
    }
}
