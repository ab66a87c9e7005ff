/*
 * Unit tests of the Box and Angle geometry. A Box is built from a RectF and then rotated, flipped,
 * resized or fitted into a container. The test checks its corner points, size or rotation against
 * expected values. `assertCorners` reduces the four points to their axis-aligned bounds, so
 * rotated boxes compare within a 0.01 tolerance. Angle is checked for normalisation into one turn
 * and for division of a float by an angle.
 */
package com.cyvedor.pictapgo.data.transform

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class BoxTest {
    /**
     * A 100 by 100 square at the origin, used as the container and as an unrotated reference.
     */
    private val image = Box(RectF(0f, 0f, 100f, 100f))

    private fun assertCorners(box: Box, left: Float, top: Float, right: Float, bottom: Float) {
        // Works on the extent of the points, not the box's own width and height, since these
        // differ once a box is rotated.
        val xs = box.points.map { it.x }
        val ys = box.points.map { it.y }
        assertEquals(left, xs.minOrNull()!!, 0.01f)
        assertEquals(right, xs.maxOrNull()!!, 0.01f)
        assertEquals(top, ys.minOrNull()!!, 0.01f)
        assertEquals(bottom, ys.maxOrNull()!!, 0.01f)
    }

    @Test
    fun boxesOutsideAreMovedInOrScaledToFitAndOnesInsideAreLeftAlone() {
        // A 40-wide box hanging 20 past the right edge is shifted left to 60..100 and keeps its
        // size.
        assertCorners(Box(RectF(80f, 10f, 120f, 50f)).adjustToBeContainedWithin(image), 60f, 10f, 100f, 50f)
        // A 150 by 150 box larger than the image is scaled down to exactly the image's bounds.
        assertCorners(Box(RectF(-25f, -25f, 125f, 125f)).adjustToBeContainedWithin(image), 0f, 0f, 100f, 100f)
        assertCorners(Box(RectF(10f, 10f, 50f, 50f)).adjustToBeContainedWithin(image), 10f, 10f, 50f, 50f)
        // An unrotated box matching the given 100 by 100 size needs no crop or rotate.
        assertFalse(image.cropRotateRequired(100f, 100f))
    }

    @Test
    fun quarterTurnSwapsWidthAndHeightAndNeedsACrop() {
        val wide = Box(RectF(0f, 0f, 200f, 100f)).rotatedBy(Angle(90f, false))
        assertEquals(100f, wide.width, 0.01f)
        assertEquals(200f, wide.height, 0.01f)
        // `rotationSafeWidthHeight` still reports 200 by 100 although width and height have
        // swapped.
        assertEquals(200f to 100f, wide.rotationSafeWidthHeight)
        // A quarter turn the other way stores -90°, the same box as 270°.
        assertEquals(200f to 100f, Box(RectF(0f, 0f, 200f, 100f)).rotatedBy(Angle(-90f, false)).rotationSafeWidthHeight)
        assertTrue(wide.cropRotateRequired(200f, 100f))
        // Turned about its center (100, 50), the 200 by 100 box spans x 50..150 and y -50..150.
        assertCorners(wide, 50f, -50f, 150f, 150f)
    }

    @Test
    fun flipMirrorsTheRotation() {
        val flipped = image.rotatedBy(Angle(30f, false)).flippedHorizontal()
        assertTrue(flipped.isFlippedHorizontal)
        // Mirroring a 30° turn gives 360 − 30 = 330°, and flipping again restores 30°.
        assertEquals(330f, flipped.rotation.degrees, 0.01f)
        val back = flipped.flippedHorizontal()
        assertFalse(back.isFlippedHorizontal)
        assertEquals(30f, back.rotation.degrees, 0.01f)
    }

    @Test
    fun changeDimensionsKeepsTheCenterAndTakesTheAspect() {
        val box = Box(RectF(0f, 0f, 100f, 50f))
        // With both ratio arguments 2, the 100 by 50 box, already 2:1, keeps its size.
        val wide = box.changeDimensions(2f, 2f, 300f, 300f)
        assertEquals(100f, wide.width, 0.01f)
        assertEquals(50f, wide.height, 0.01f)
        // For 0.5 the height 50 is kept and the width becomes 50 × 0.5 = 25, still centred at (50,
        // 25).
        val tall = box.changeDimensions(0.5f, 0.5f, 300f, 300f)
        assertEquals(25f, tall.width, 0.01f)
        assertEquals(50f, tall.height, 0.01f)
        assertEquals(50f, tall.center.x, 0.01f)
        assertEquals(25f, tall.center.y, 0.01f)
    }

    @Test
    fun angleNormalisesIntoOneTurn() {
        // −π/2 normalises to −π/2 + 2π = 3π/2.
        assertEquals(3f * PI.toFloat() / 2f, Angle(-PI.toFloat() / 2f).normalized.radians, 0.0001f)
        // 450° − 360° gives 90°, and exactly 360° normalises to 0°.
        assertEquals(90f, Angle(450f, false).normalized.degrees, 0.001f)
        assertEquals(0f, Angle(360f, false).normalized.degrees, 0.001f)
        // π divided by a 90° angle (π/2) gives 2, read back through `radians`.
        assertEquals(2f, (PI.toFloat() / Angle(90f, false)).radians, 0.0001f)
    }
}
