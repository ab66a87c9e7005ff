/*
 * Models a quadrilateral through four corner points, together with a running rotation, translation
 * and horizontal/vertical flip flags. translatedBy, rotatedBy, scaledBy and both flips start from
 * a deep copy and return it, leaving the receiver untouched. Side lengths and containment checks
 * pick sides by shifting LineQuadrant ordinals back by the number of quarter turns in rotation, so
 * points must stay in PointQuadrant order and rotation must match how far the points were turned.
 * translationToContain and minimumScaleToContain measure a contained box's corners against this
 * box's sides through Line intersections, and adjustToBeContainedWithin moves and then shrinks a
 * box to fit with them.
 */
package com.cyvedor.pictapgo.data.transform

import android.graphics.PointF
import android.graphics.RectF
import com.cyvedor.pictapgo.util.isSameFloorOrCeil
import com.cyvedor.pictapgo.util.minus
import com.cyvedor.pictapgo.util.plus
import com.cyvedor.pictapgo.util.rotateAround
import com.cyvedor.pictapgo.util.scaleAround
import com.cyvedor.pictapgo.util.toCornerPoints
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

class Box {
    /**
     * Adds up the raw amounts passed to rotatedBy, which can go beyond 2π; only the flip methods
     * normalize it.
     */
    var rotation: Angle = Angle(0f)
        private set
    /**
     * Adds up the offsets passed to translatedBy and is also scaled around the center by scaledBy.
     */
    var translation: PointF = PointF()
        private set
    /**
     * Exactly four corners, indexed by PointQuadrant ordinal; the size is checked only in the
     * primary constructor, and assigning this var skips that check.
     */
    var points: Array<PointF>
    var isFlippedHorizontal: Boolean
        private set
    var isFlippedVertical: Boolean
        private set

    constructor(
        initialPoints: Array<PointF>,
        isFlippedHorizontal: Boolean, isFlippedVertical: Boolean,
        initialRotation: Angle,
        initialTranslation: PointF
    ) {
        if (initialPoints.size != 4) {
            throw IllegalArgumentException("initialPoints must be an array containing exactly 4 points")
        }
        // The array and its PointF objects are stored by reference, so changes the caller makes to
        // them later also change this box.
        this.points = initialPoints
        this.isFlippedHorizontal = isFlippedHorizontal
        this.isFlippedVertical = isFlippedVertical
        this.rotation = initialRotation
        this.translation = initialTranslation
    }

    /**
     * A rectangle with negative width or height (e.g. left > right) starts flagged as flipped on
     * that axis.
     */
    constructor(initialRectF: RectF) : this(
        initialRectF.toCornerPoints(),
        initialRectF.width() < 0,
        initialRectF.height() < 0,
        Angle(0f),
        PointF()
    )

    /**
     * Copies each corner, the rotation and the translation into new objects, so the transform
     * methods can change their copy without touching the source box.
     */
    constructor(box: Box) : this(
        Array(PointQuadrant.values().size) { pointQuadrant ->
            PointF(box.points[pointQuadrant].x, box.points[pointQuadrant].y)
        },
        box.isFlippedHorizontal,
        box.isFlippedVertical,
        Angle(box.rotation.radians),
        PointF(box.translation.x, box.translation.y)
    )

    /**
     * Steps run in a fixed order: translate, scale, rotate, flip horizontally, flip vertically.
     * Scaling and rotation pivot on the center of the box as already moved, and scaling also
     * scales the translation, so changing the order changes the result.
     */
    fun with(
        scale: Float? = null,
        angle: Angle? = null,
        offset: PointF? = null,
        flipHorizontal: Boolean = false,
        flipVertical: Boolean = false
    ) =
        Box(this)
            .run { if (offset != null) this.translatedBy(offset) else this }
            .run { if (scale != null) this.scaledBy(scale) else this }
            .run { if (angle != null) this.rotatedBy(angle) else this }
            .run { if (flipHorizontal) this.flippedHorizontal() else this}
            .run { if (flipVertical) this.flippedVertical() else this }

    /**
     * Toggles the flag and rotates by -2 × rotation, which turns r into -r, then wraps the result:
     * 30° becomes -30° and is stored as 330°. The corners are rotated about the center rather than
     * mirrored.
     */
    fun flippedHorizontal(): Box {
        val newBox = Box(this)
        newBox.isFlippedHorizontal = !newBox.isFlippedHorizontal
        return newBox.rotatedBy(-2f * newBox.rotation).apply { rotation = rotation.normalized }
    }

    fun flippedVertical(): Box {
        val newBox = Box(this)
        newBox.isFlippedVertical = !newBox.isFlippedVertical
        return newBox.rotatedBy(-2f * newBox.rotation).apply { rotation = rotation.normalized }
    }

    fun translatedBy(translation: PointF): Box {
        val newBox = Box(this)
        // Counts how many of x and y are zero; only when at least one is nonzero are the corners
        // and the stored translation moved, so (0, 0) returns a plain copy.
        val translatedPointCount: Int =
            (if (translation.x == 0f || translation.x == -0f) 1 else 0) +
                    (if (translation.y == 0f || translation.y == -0f) 1 else 0)
        if (translatedPointCount < 2) {
            newBox.points = points.map { point ->
                point + translation
            }.toTypedArray()
            newBox.translation = newBox.translation + translation
        }
        return newBox
    }

    fun rotatedBy(amount: Angle): Box {
        val newBox = Box(this)
        // A zero net turn such as 360° or -720° returns an unchanged copy, and the rotation field
        // is not changed.
        if (amount.normalized.degrees == 0f || amount.normalized.degrees == -0f) return newBox
        // The stored rotation gets the raw amount (350° + 20° stores 370°), while the corners turn
        // by the normalized amount; center is read from the receiver's unchanged points, so all
        // four corners share one pivot.
        newBox.rotation = newBox.rotation + amount
        newBox.points = points.map { point ->
            point.rotateAround(amount.normalized, center)
        }.toTypedArray()
        return newBox
    }

    fun scaledBy(scale: Float): Box {
        val newBox = Box(this)
        // A zero scale returns an unchanged copy instead of collapsing the box to a point.
        if (scale == 0f || scale == -0f) return newBox
        newBox.points = points.map { point ->
            point.scaleAround(scale, center)
        }.toTypedArray()
        // The translation vector goes through the same scaleAround as the corners, about the same
        // center.
        newBox.translation = newBox.translation.scaleAround(scale, center)
        return newBox
    }

    /**
     * Returns true for any flip, any nonzero translation, a rotation other than exactly 0° or 360°
     * (so 720° counts), or a side length that differs from the expected one; all comparisons are
     * exact float equality.
     */
    fun cropRotateRequired(expectedWidth: Float, expectedHeight: Float): Boolean {
        val degrees = rotation.degrees
        return isFlippedHorizontal
                || isFlippedVertical
                || translation.x != 0f
                || translation.y != 0f
                || (degrees != 0f && degrees != 360f)
                || width != expectedWidth
                || height != expectedHeight
    }

    /**
     * Undoes the rotation, resizes the upright box about its center, and then reapplies the
     * rotation. When either side already matches its target per isSameFloorOrCeil, the width is
     * targetWidth and the height is targetWidth / scale, so scale acts as a width-to-height ratio.
     * Otherwise aspect only picks the base side (height when aspect ≤ 1): with a base of 1000,
     * scale 0.75 gives 750×1000 and scale 2 gives 1000×500.
     */
    fun changeDimensions(aspect: Float, scale: Float, targetWidth: Float, targetHeight: Float): Box {
        val degrees = rotation.degrees
        val trimmed = rotatedBy(Angle(-degrees, false))
        val expectedWidth: Float
        val expectedHeight: Float
        if (trimmed.width.isSameFloorOrCeil(targetWidth) || trimmed.height.isSameFloorOrCeil(targetHeight)) {
            expectedWidth = targetWidth
            expectedHeight = targetWidth / scale
        } else {
            val defaultDimension = if (aspect <= 1f) trimmed.height else trimmed.width
            if (scale <= 1f) {
                expectedWidth = defaultDimension * scale
                expectedHeight = defaultDimension
            } else {
                expectedWidth = defaultDimension
                expectedHeight = defaultDimension / scale
            }
        }
        val dw = expectedWidth - trimmed.width
        val dh = expectedHeight - trimmed.height
        // Move each corner outward (or inward) by half the size change
        trimmed.points = trimmed.points.mapIndexed { i, point ->
            val offset = when (i) {
                // The index is matched against PointQuadrant ordinals, so corners must be stored
                // in that order; any other index throws.
                PointQuadrant.TOP_LEFT.ordinal -> PointF(-dw/2f, -dh/2f)
                PointQuadrant.TOP_RIGHT.ordinal -> PointF(dw/2f, -dh/2f)
                PointQuadrant.BOTTOM_RIGHT.ordinal -> PointF(dw/2f, dh/2f)
                PointQuadrant.BOTTOM_LEFT.ordinal -> PointF(-dw/2f, dh/2f)
                else -> throw IllegalArgumentException("Unhandled PointQuadrant")
            }
            point + offset
        }.toTypedArray()
        // The translation follows the top-left corner's shift of (-dw/2, -dh/2).
        trimmed.translation = trimmed.translation + PointF(-dw/2f, -dh/2f)
        return trimmed.rotatedBy(Angle(degrees, false))
    }

    /**
     * Provide a Box that is intended to be entirely inside of this one.
     */
    internal fun minimumScaleToContain(containedBox: Box): Float {
        // Re-centers the contained box on this box, so the ratios below measure size only and not
        // offset.
        val containedBox = if (this.center != containedBox.center) {
            val containedCenter = containedBox.center
            containedBox.translatedBy(PointF(this.center.x - containedCenter.x, this.center.y - containedCenter.y))
        } else {
            containedBox
        }
        // -1 marks "no side constrains"; the fold keeps the largest overshoot ratio over the four
        // sides.
        val maxScaleDelta = LineQuadrant.values().fold(-1f) { maxScaleDelta, side ->
            var pointQuadrant = PointQuadrant.forLineQuadrant(side).ordinal - ceil(containedBox.rotation.degrees / 90f).toInt()
            while (pointQuadrant < 0) {
                pointQuadrant += 4
            }
            val cornerPoint = containedBox.points[pointQuadrant % 4]
            // Finds where the ray from the center through the corner meets the infinite line
            // through this box's side.
            val cornerSegment = Line(containedBox.center, cornerPoint)
            val sideLine = this.sideLine(side)
            val cornerLineSideIntersection = cornerSegment.intersectionWith(sideLine)
                ?: // no intersection when the lines are parallel
                return@fold maxScaleDelta
            val cornerToSideSegment = Line(containedBox.center, cornerLineSideIntersection)
            // A corner no farther out than the side along that ray does not constrain the scale.
            if (cornerSegment.length <= cornerToSideSegment.length) return@fold maxScaleDelta
            // The ratio is the overshoot, e.g. a corner 60 units from the center with the side
            // crossed at 50 gives 1.2; a NaN ratio counts as 1.
            return@fold max(maxScaleDelta, (cornerSegment.length / cornerToSideSegment.length).let {
                if (!it.isNaN()) {
                    it
                } else {
                    1f
                }
            })
        }
        // If no side constrained, the result is 1, meaning no scaling is needed.
        return maxScaleDelta.run {
            if (this != -1f) {
                this
            } else {
                1f
            }
        }
    }

    /**
     * Provide a Box that is defined to be entirely inside of this one. Will return the vector by
     * which containedBox sticks out of this one; moving containedBox by its negation satisfies the rule.
     */
    fun translationToContain(containedBox: Box): PointF {
        // Adds up one push-out vector per side of this box, so a corner that overshoots two sides
        // gets both components.
        return LineQuadrant.values().fold(PointF()) { delta, side ->
            var pointQuadrant = PointQuadrant.forLineQuadrant(side).ordinal - ceil(containedBox.rotation.degrees / 90f).toInt()
            while (pointQuadrant < 0) {
                pointQuadrant += 4
            }
            val cornerPoint = containedBox.points[pointQuadrant % 4]
            val cornerSegment = Line(containedBox.center, cornerPoint)
            val sideLine = sideLine(side)
            val cornerLineSideIntersection = cornerSegment.intersectionWith(sideLine)
                    ?: throw NullPointerException("Intersection is null with side '$sideLine' and cornerSegment '$cornerSegment'")
            val cornerToSideSegment = Line(containedBox.center, cornerLineSideIntersection)
            // A corner exactly on the side is still measured, which yields a zero-length vector.
            if (cornerSegment.length < cornerToSideSegment.length) {
                return@fold delta
            }
            // The slope perpendicular to the side: a vertical side (NaN) gets 0, a horizontal side
            // gets NaN (vertical), and any other side gets the negative reciprocal.
            val perpendicularSlope = when {
                sideLine.m.isNaN() -> 0f
                sideLine.m == 0f -> Float.NaN
                else -> -1f / sideLine.m
            }
            // Only the direction matters here, because intersectionWith works on the infinite line
            // through the two points.
            val perpendicularLine = Line(cornerPoint, perpendicularSlope, 1e10f)
            val perpendicularLineSideIntersection = perpendicularLine.intersectionWith(sideLine)
            // The vector runs from the foot of the perpendicular on the side to the corner, i.e.
            // how far the corner sticks out past that side; no intersection contributes zero.
            val translationVector = if (perpendicularLineSideIntersection != null) {
                cornerPoint - perpendicularLineSideIntersection
            } else {
                PointF()
            }
            delta + translationVector
        }
    }

    /**
     * The mean of the four corners, recomputed on every read, e.g. (0,0), (4,0), (4,2), (0,2)
     * gives (2,1).
     */
    val center: PointF
        get() {
            return points.reduce { acc, point ->
                acc + point
            }.apply {
                x /= 4f
                y /= 4f
            }
        }

    /**
     * The Euclidean length of whichever pair of corners sideLine picks as the top; height uses the
     * left side.
     */
    val width: Float get() = sideLine(LineQuadrant.TOP_RIGHT_OR_TOP).length
    val height: Float get() = sideLine(LineQuadrant.TOP_LEFT_OR_LEFT).length
    /**
     * Swaps width and height for normalized degrees in [90, 180) and ≥ 270, so -90° swaps as 270°
     * does.
     */
    val rotationSafeWidthHeight: Pair<Float, Float> get() = rotation.normalized.degrees.let {
        if (it >= 90f && it < 180f || it >= 270f) height to width else width to height
    }

    /**
     * Quarter turns are floor(rotation / 90°), taken off the ordinal and wrapped, and the side
     * runs from that corner to the next. At 0° the top is points[0]–points[1]; at 100° it is
     * points[3]–points[0]; at -30°, floor gives -1, so it is points[1]–points[2].
     */
    private fun sideLine(quadrant: LineQuadrant): Line {
        var rotatedQuadrant = quadrant.ordinal - floor(this.rotation.radians / Angle(90f, false).radians).toInt()
        while (rotatedQuadrant < 0) {
            rotatedQuadrant += 4
        }
        return Line(points[rotatedQuadrant % 4], points[(rotatedQuadrant + 1) % 4])
    }

    /**
     * The parameters shadow the width and height properties. Both anonymous functions run the same
     * test, once on the TOP_LEFT diagonal and once on the TOP_RIGHT one. A diagonal counts when
     * its ends sit at 0 and width on x, or at 0 and height on y, in either order, as judged by
     * isSameFloorOrCeil.
     */
    fun isSpanningImage(width: Float, height: Float): Boolean {
        return fun (pointQuadrant: PointQuadrant): Boolean {
            val point = points[pointQuadrant.ordinal]
            val oppositePoint = points[(pointQuadrant.ordinal + 2) % 4]
            return (
                    ((point.x.isSameFloorOrCeil(0f) && oppositePoint.x.isSameFloorOrCeil(width)) ||
                            (point.x.isSameFloorOrCeil(width) && oppositePoint.x.isSameFloorOrCeil(0f)))
                            || ((point.y.isSameFloorOrCeil(0f) && oppositePoint.y.isSameFloorOrCeil(height)) ||
                            (point.y.isSameFloorOrCeil(height) && oppositePoint.y.isSameFloorOrCeil(0f)))
                    )
        }(PointQuadrant.TOP_LEFT) ||
                fun (pointQuadrant: PointQuadrant): Boolean {
                    val point = points[pointQuadrant.ordinal]
                    val oppositePoint = points[(pointQuadrant.ordinal + 2) % 4]
                    return (
                            ((point.x.isSameFloorOrCeil(0f) && oppositePoint.x.isSameFloorOrCeil(width)) ||
                                    (point.x.isSameFloorOrCeil(width) && oppositePoint.x.isSameFloorOrCeil(0f)))
                                    || ((point.y.isSameFloorOrCeil(0f) && oppositePoint.y.isSameFloorOrCeil(height)) ||
                                    (point.y.isSameFloorOrCeil(height) && oppositePoint.y.isSameFloorOrCeil(0f)))
                            )
                }(PointQuadrant.TOP_RIGHT)
    }

    /**
     * Returns this Box moved and, if needed, scaled down so that it lies inside container.
     */
    fun adjustToBeContainedWithin(container: Box): Box {
        var result = this
        // Despite its name this holds the push-out vector, or null when the box already fits
        // without moving.
        val isTranslationRequired = container.translationToContain(result).let { translation ->
            when {
                translation.x != 0f || translation.y != 0f -> translation
                else -> null
            }
        }
        if (isTranslationRequired != null) {
            // Negates the vector in place, so the box moves back inside by the amount it stuck
            // out.
            val translation = isTranslationRequired.apply {
                x *= -1f
                y *= -1f
            }
            val translated = result.translatedBy(translation)
            // The move is kept only if the moved box needs no further move; otherwise result stays
            // as it was.
            container.translationToContain(translated).let { newTranslation ->
                when {
                    newTranslation.x != 0f || newTranslation.y != 0f -> null
                    else -> translated
                }
            }?.let { resultSafelyTranslated ->
                result = resultSafelyTranslated
            }
        }
        val minimumScaleToContain = container.minimumScaleToContain(result)
        // A ratio above 1 means some corner still overshoots; the box is shrunk by its reciprocal
        // (1.25 gives 0.8) about its own center and moved once more, without a further check.
        if (minimumScaleToContain > 1f) {
            val adjusted = result.scaledBy(1f / minimumScaleToContain)
            val translation = container.translationToContain(adjusted).apply {
                x *= -1f
                y *= -1f
            }
            return adjusted.translatedBy(translation)
        }
        return result
    }
}
