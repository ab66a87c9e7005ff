/*
 * Turns a stream of crop actions into a stream of crop states, keeping the crop box, bounds, image
 * size and aspect as mutable state shared by every action. Initialize is sent first. It builds a
 * reduced working copy of the editor's full-size image, stores its processed form in the bitmap
 * holder and converts the editor's crop box into the copy's coordinates. Later actions change that
 * box's aspect, rotation or flips and report a crop-mode or rotate-mode state. Apply scales the
 * box back to full-size coordinates and passes it to the editor.
 */
package com.cyvedor.pictapgo.crop

import android.graphics.PointF
import android.graphics.RectF
import com.cyvedor.pictapgo.data.transform.Angle
import com.cyvedor.pictapgo.data.transform.Box
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.MaxSizeConfig
import com.jakewharton.rxrelay2.PublishRelay
import com.jni.bitmap_operations.JniBitmapHolder
import io.reactivex.Observable
import io.reactivex.ObservableTransformer

class CropPresenter(editDomain: PhotoEditor) {

    /**
     * Cleared while Initialize builds the working copy and set once the crop box is ready; every
     * mode state carries it.
     */
    private var ready: Boolean = false
    /**
     * Size of the reduced working copy, not of the full-size original; bounds and the crop box use
     * these same coordinates.
     */
    private var imageWidth = 0f
    private var imageHeight = 0f
    /**
     * Width over height of the crop box, held in the 0.5 to 2 range by setAspect.
     */
    private var aspect = 0f
    val bitmapHolder: JniBitmapHolder = JniBitmapHolder()
    /**
     * Records whether crop mode or rotate mode was entered last.
     */
    private var cropMode = true

    /**
     * Rectangle from the origin over the whole working copy; Initialize replaces it, and the crop
     * box is fitted into it after aspect and rotation changes.
     */
    var bounds = Box(RectF())
        private set
    var cropBox = Box(RectF())

    // The aspect is kept between 1:2 and 2:1.
    private fun setAspect(aspect: Float) {
        // For example, 3 becomes 2, 0.25 becomes 0.5 and 1.5 stays 1.5.
        this.aspect = when {
            aspect > 2f -> 2f
            aspect < .5f -> .5f
            else -> aspect
        }
    }

    /**
     * Each action is flat-mapped to its own small observable of states, so Initialize and Apply do
     * their heavy work on the io scheduler while the other branches emit at once.
     */
    private fun createTransformer(editDomain: PhotoEditor): ObservableTransformer<CropAction, CropState> {
        // Ratio of full-size width to working-copy width; a 4000-pixel original with a 1620-pixel
        // copy gives about 2.47. Apply uses it to undo the reduction made in Initialize.
        fun scale() =
                editDomain.originalFullSizeImage.bitmap.width.toFloat() / bitmapHolder.bitmap.width.toFloat()

        return ObservableTransformer { actions: Observable<CropAction> ->
            actions.flatMap { action ->
                when {
                    action === CropAction.Initialize -> {
                        Observable.just(Unit).map {
                            // Cleared first, so any mode state built while the copy is being made
                            // reports not ready.
                            ready = false
                            var original = editDomain.originalFullSizeImage.bitmap
                            // With no original bitmap the result is Cancelled instead of a mode
                            // state.
                            if (original != null) {
                                var scaledWidth = original.width
                                var scaledHeight = original.height
                                // Limit the working copy to 1.5 screen widths and the maximum edge length.
                                val desiredNonBoundedWidth = OnboardingDialogs.screenWidth() * 1.5
                                // Example: with a 1080-pixel screen the target is 1620, so a
                                // 4000x3000 original scales by 0.405 to 1620x1215, while narrower
                                // images keep their size.
                                val (boundedWidth, boundedHeight) = if (scaledWidth > desiredNonBoundedWidth) {
                                    val scale =
                                            desiredNonBoundedWidth.toFloat() / scaledWidth.toFloat()
                                    (scale * scaledWidth.toFloat()).toInt() to (scale * scaledHeight.toFloat()).toInt()
                                } else {
                                    scaledWidth to scaledHeight
                                }
                                // A second limit on the longer edge; scaling both sides by one
                                // factor keeps the aspect ratio.
                                val maxEdgeLength = MaxSizeConfig.maxEdgeLength()
                                val maxScaled =
                                        if (Math.max(boundedWidth, boundedHeight) > maxEdgeLength) {
                                            // With a limit of 1200, a 1620x1215 copy scales by
                                            // 1200/1620 to 1200x900.
                                            val scale = if (boundedWidth > boundedHeight) {
                                                maxEdgeLength.toFloat() / boundedWidth
                                            } else {
                                                maxEdgeLength.toFloat() / boundedHeight
                                            }
                                            (scale * boundedWidth.toFloat()).toInt() to
                                                    (scale * boundedHeight.toFloat()).toInt()
                                        } else {
                                            boundedWidth to boundedHeight
                                        }

                                val (scaledAndBoundedWidth, scaledAndBoundedHeight) = maxScaled
                                // Resizes only when one of the limits changed a dimension;
                                // otherwise the original bitmap itself becomes the working copy.
                                if (scaledWidth != scaledAndBoundedWidth || scaledHeight != scaledAndBoundedHeight) {
                                    val blurredBitmap =
                                            RenderScriptFilters.blurAndResize(
                                                    FilterRegistry.renderScript,
                                                    original,
                                                    scaledAndBoundedWidth,
                                                    scaledAndBoundedHeight)
                                    // The source bitmap is released once the resized copy exists,
                                    // and from here on the local refers to the copy.
                                    original.recycle()
                                    original = blurredBitmap
                                }
                                imageWidth = original.width.toFloat()
                                imageHeight = original.height.toFloat()
                                // The holder gets the copy after it has passed through the edit
                                // history's fullyProcessImage.
                                bitmapHolder.storeBitmap(editDomain.history.fullyProcessImage(original, true))
                                bounds = Box(RectF(0f, 0f, imageWidth, imageHeight))
                                synchronized(cropBox) {
                                    // If the copy kept the original size, the editor's crop box is
                                    // used as it is. Otherwise its points and translation are
                                    // multiplied by copy width over original width, for example
                                    // 1620/4000 = 0.405, while flips and rotation carry over.
                                    cropBox = if (scaledWidth == scaledAndBoundedWidth &&
                                            scaledHeight == scaledAndBoundedHeight) {
                                        editDomain.cropBox
                                    } else {
                                        val scale =
                                                scaledAndBoundedWidth.toFloat() / scaledWidth.toFloat()
                                        val b = editDomain.cropBox
                                        Box(Array(4) { PointF(b.points[it].x * scale, b.points[it].y * scale) },
                                                b.isFlippedHorizontal, b.isFlippedVertical,
                                                Angle(b.rotation.radians),
                                                PointF(b.translation.x * scale, b.translation.y * scale))
                                    }
                                }
                                // The starting aspect comes from the existing crop box's
                                // rotation-safe width and height, and setAspect clamps it.
                                val (cropWidth, cropHeight) = cropBox.rotationSafeWidthHeight
                                setAspect(cropWidth / cropHeight)
                                ready = true
                                CropState.CropMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees)
                            } else CropState.Cancelled
                        }.startWith(CropState.Idle)
                                .subscribeOn(RxSchedulers.ioScheduler())
                                .observeOn(RxSchedulers.mainThreadScheduler())
                    }
                    // The mode switches only record the mode and emit the current values again;
                    // the crop box is left untouched.
                    action === CropAction.EnterCropMode -> {
                        cropMode = true
                        Observable.just(CropState.CropMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees))
                    }
                    action === CropAction.ExitCropMode -> {
                        cropMode = false
                        Observable.just(CropState.RotateMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees))
                    }
                    action is CropAction.ChangeAspect -> {
                        Observable.just(action.newAspect).map { newAspect ->
                            val originalAspect = aspect
                            setAspect(newAspect)
                            synchronized(cropBox) {
                                cropBox = cropBox.changeDimensions(originalAspect, newAspect, imageWidth, imageHeight)
                                // After the resize for the new aspect, the box is fitted back into
                                // the image bounds.
                                cropBox = cropBox.adjustToBeContainedWithin(bounds)
                            }
                            CropState.CropMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees)
                        }
                    }
                    // Flips change neither the aspect nor the bounds, and they report rotate mode.
                    action === CropAction.FlipHorizontal -> {
                        Observable.just(Unit).map {
                            synchronized(cropBox) {
                                cropBox = cropBox.flippedHorizontal()
                            }
                            CropState.RotateMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees)
                        }
                    }
                    action === CropAction.FlipVertical -> {
                        Observable.just(Unit).map {
                            synchronized(cropBox) {
                                cropBox = cropBox.flippedVertical()
                            }
                            CropState.RotateMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees)
                        }
                    }
                    action is CropAction.ChangeRotation || action is CropAction.ChangeRotationStep -> {
                        Observable.just(
                                when (action) {
                                    is CropAction.ChangeRotation -> action.newRotation
                                    is CropAction.ChangeRotationStep -> {
                                        // Step to the next multiple of 90 degrees, skipping one less than 5 degrees away.
                                        val remainder = cropBox.rotation.degrees % 90f
                                        // At 87 degrees clockwise the remainder is 87, so the step
                                        // is 3. That is under 5, so 93 is added instead and the
                                        // result is 180.
                                        when (action.clockwise) {
                                            true -> {
                                                var result = 90f - remainder
                                                if (result < 5f) {
                                                    result += 90f
                                                }
                                                cropBox.rotation.degrees + result
                                            }
                                            // At 92 degrees counterclockwise the remainder is 2,
                                            // so the step is -2. That is above -5, so -92 is used
                                            // and the result is 0. At 45 degrees the step is -45,
                                            // which also gives 0.
                                            false -> {
                                                var result = -remainder
                                                if (result > -5f) {
                                                    result -= 90f
                                                }
                                                cropBox.rotation.degrees + result
                                            }
                                        }
                                    }
                                    else -> throw IllegalArgumentException("Unhandled action")
                                }.let {
                                    // Negative results are raised by whole turns; for example, a
                                    // counterclockwise step from 0 gives -90, which becomes 270.
                                    var rotation = it
                                    while (rotation < 0f) {
                                        rotation += 360f
                                    }
                                    rotation
                                }
                        )
                                .map {
                                    // Brings the angle into 0 to 360, so a clockwise step from 270
                                    // to 360 becomes 0.
                                    val newRotation = it % 360f
                                    var rebound: Boolean
                                    synchronized(cropBox) {
                                        // Whether the box spans the image is checked before it
                                        // turns. A spanning box is doubled in size after rotating
                                        // and is then fitted back into bounds by
                                        // adjustToBeContainedWithin.
                                        rebound = cropBox.isSpanningImage(imageWidth, imageHeight)
                                        val oldRotation = cropBox.rotation
                                        // The box is rotated by the difference from its current
                                        // angle, so it ends at the absolute angle requested.
                                        cropBox = cropBox.rotatedBy(Angle(newRotation, false) - oldRotation)
                                        if (rebound) {
                                            cropBox = cropBox.scaledBy(2f)
                                        }
                                        cropBox = cropBox.adjustToBeContainedWithin(bounds)
                                    }
                                    CropState.RotateMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees)
                                }
                    }
                    action === CropAction.Apply -> {
                        // The explicit CropState type lets Applied and the Idle from startWith
                        // share one stream type.
                        Observable.just(Unit).map<CropState> {
                            // Apply works in full-size coordinates. With a scale of 1 the box is
                            // used directly; otherwise its points and translation are multiplied
                            // by scale(), undoing the reduction from Initialize.
                            val scale = scale()
                            val cropBox = if (scale != 1f) Box(Array(4) { PointF(cropBox.points[it].x * scale, cropBox.points[it].y * scale) },
                                    cropBox.isFlippedHorizontal, cropBox.isFlippedVertical,
                                    Angle(cropBox.rotation.radians),
                                    PointF(cropBox.translation.x * scale, cropBox.translation.y * scale))
                            else cropBox
                            val center = cropBox.center
                            val size = cropBox.rotationSafeWidthHeight
                            val width = size.first
                            val height = size.second
                            // The offsets reported to analytics are the negated translation of the
                            // scaled box.
                            val offsetX = -cropBox.translation.x
                            val offsetY = -cropBox.translation.y
                            // The editor receives the full-size box through its action relay. The
                            // analytics event then pairs the working-copy image size with
                            // full-size crop values.
                            editDomain.actions.accept(EditEvent.UpdateCrop(cropBox))
                            AnalyticsTracker.trackEvent(Action.ApplyCropRotate(imageWidth.toInt(), imageHeight.toInt(), width.toInt(), height.toInt(), cropBox.isFlippedHorizontal, cropBox.isFlippedVertical, cropBox.rotation.degrees, center.x, center.y, offsetX, offsetY))
                            CropState.Applied
                        }.startWith(CropState.Idle)
                                .subscribeOn(RxSchedulers.ioScheduler())
                                .observeOn(RxSchedulers.mainThreadScheduler())
                    }
                    // The box is rebuilt from the full working-copy bounds, and the aspect is
                    // reset to the image's own, clamped. A 1620x1215 copy gives about 1.33, while
                    // a 1000x3000 copy gives 0.5. The flag only decides which mode state is
                    // reported.
                    action is CropAction.Reset -> {
                        synchronized(cropBox) {
                            cropBox = Box(bounds)
                        }
                        setAspect(imageWidth / imageHeight)
                        when (action.isCropMode) {
                            true -> CropState.CropMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees)
                            false -> CropState.RotateMode(ready, imageWidth, imageHeight, aspect, cropBox.rotation.degrees)
                        }.let { Observable.just(it) }
                    }
                    else -> throw IllegalArgumentException()
                }
            }
        }
    }

    /**
     * Views push actions into this relay; it accepts values only, so callers cannot complete or
     * fail the stream.
     */
    val actions: PublishRelay<CropAction> = PublishRelay.create()

    /**
     * Initialize is put in front of the actions, so the working copy is built on the first
     * subscription. replay(1) with refCount shares one chain among subscribers and hands the
     * latest state to late ones. When the last subscriber leaves, the chain is dropped, so a later
     * subscription runs Initialize again.
     */
    val state: Observable<CropState> = actions.startWith(CropAction.Initialize)
            .compose(createTransformer(editDomain))
            .subscribeOn(RxSchedulers.ioScheduler())
            .observeOn(RxSchedulers.mainThreadScheduler())
            .replay(1)
            .refCount()
}
