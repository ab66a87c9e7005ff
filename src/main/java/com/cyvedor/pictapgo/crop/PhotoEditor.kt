/*
 * Holds the state of one photo-editing session and turns edit events into a stream of view states.
 * Events pushed into actions go through createTransformer, which handles each kind of event
 * differently: it loads a photo, changes the crop, pushes, undoes or redoes a recipe step, moves a
 * slider, or rebuilds a preview list. The full-size bitmap is the source for the rest:
 * cropAndRotate and updateSizes derive a screen-sized resized image and a grid-sized thumbnail
 * from it, and step rendering draws from those into previousImage and currentThumbnail. history
 * holds the applied steps and redoSteps holds the undone ones. Each bitmap holder is locked by
 * synchronizing on the holder itself.
 */
package com.cyvedor.pictapgo.crop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ThumbnailUtils
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.ScriptIntrinsicBlend
import android.support.media.ExifInterface
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.data.transform.Box
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.recipe.StyletRequestHandler
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.StepRepository
import com.cyvedor.pictapgo.recipe.TimestampedBitmapHolder
import com.cyvedor.pictapgo.ui.tap.edit.EditEvent as EditUiEvent
import com.cyvedor.pictapgo.util.MaxSizeConfig
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.addAllIfAbsent
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoMemoryCache
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.Disposable
import java.util.Stack
import kotlin.math.max

class PhotoEditor {

    /**
     * Set to true by generatePreviews and back to false after each image operation; ChangeUi
     * events do not rebuild lists while it is true.
     */
    var processing = false
    /**
     * Supplies the favorite, history and most-used steps that buildStepList merges.
     */
    val adjustments = StepRepository()
    /**
     * The decoded, EXIF-rotated photo without the crop; its lastUpdateMillis also feeds
     * activeBackground.
     */
    val originalFullSizeImage = TimestampedBitmapHolder()
    /**
     * Starts as an empty rect, is reset to the full bitmap bounds by loadBitmap and is replaced by
     * setCrop; cropAndRotate reads it.
     */
    var cropBox: Box = Box(RectF())
        private set
    /**
     * The cropped image scaled down to at most the screen width and the configured max edge;
     * renderSteps starts from it.
     */
    val originalResizedImage = TimestampedBitmapHolder()
    /**
     * The unprocessed grid-sized thumbnail; undo and applyAdjustment run the whole history over it
     * again.
     */
    val originalThumbnail = TimestampedBitmapHolder()
    /**
     * The resized image with every history step except the last one applied.
     */
    val previousImage = TimestampedBitmapHolder()
    /**
     * The thumbnail with every history step applied.
     */
    val currentThumbnail = TimestampedBitmapHolder()
    /**
     * canUndo needs more than one step, so undo never removes the first entry.
     */
    var history = RecipeStep()
        private set
    /**
     * Steps removed by undo, newest on top; cleared by loadPhoto and by any pushStep that comes
     * from a new AddStep.
     */
    private val redoSteps = Stack<RecipeItem>()
    /**
     * Each event accepted here flows through createTransformer into viewStates.
     */
    val actions = PublishRelay.create<EditEvent>()

    /**
     * The Uri carries the full-size holder's update time, so it changes whenever that timestamp
     * changes.
     */
    val activeBackground: Uri
        get() = StyletRequestHandler.buildUri("background", originalFullSizeImage.lastUpdateMillis.toString())

    /**
     * When cropBox needs no crop, flip or rotation, the result is the stored bitmap itself;
     * otherwise it is a newly drawn bitmap.
     */
    fun getOriginalBitmap(): Bitmap {
        return originalFullSizeImage.bitmap.cropAndRotate()
    }

    /**
     * viewStates replays its last state, so first() returns the latest state at once, or Ready if
     * the stream completes empty. The result is true when that state is anything other than Ready.
     * The call blocks the calling thread until an item arrives.
     */
    fun hasPendingState(): Boolean {
        return viewStates.first(ProcessState.Ready).blockingGet() != ProcessState.Ready
    }

    private fun canRedo(): Boolean {
        return !redoSteps.isEmpty()
    }

    /**
     * At least one step always stays in history.
     */
    private fun canUndo(): Boolean {
        return history.steps.size > 1
    }

    /**
     * Holds the subscription made in init.
     */
    private val actionsDisposable: Disposable

    /**
     * Recycles the five holders in a fixed order and stops at the first one without a bitmap,
     * leaving the later ones untouched. It returns true only when all five had one, and NewImage
     * uses that result to choose between ImageProcessed and Idle.
     */
    private fun recycleImages(): Boolean {
        val imagesAny = originalFullSizeImage.bitmap ?: return false
        imagesAny.recycle()
        val resized = originalResizedImage.bitmap ?: return false
        resized.recycle()
        val thumb = originalThumbnail.bitmap ?: return false
        thumb.recycle()
        val prev = previousImage.bitmap ?: return false
        prev.recycle()
        val current = currentThumbnail.bitmap ?: return false
        current.recycle()
        return true
    }

    /**
     * Decodes the file as ARGB_8888 and rotates it by its EXIF orientation. For example, a
     * 4000x3000 file tagged ROTATE_90 gives a non-identity matrix, so a new 3000x4000 bitmap is
     * created and the decoded one is recycled; with no rotation the decoded bitmap is returned as
     * is. decodeFile yields null for a file that is not an image, so reading width throws and
     * NewImage turns that into Idle.
     */
    private fun decodePhoto(photoPath: String): Bitmap {
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }

        val original = BitmapFactory.decodeFile(photoPath, options)
        val width = original.width
        val height = original.height
        val m = Matrix()
        m.postRotate(readExifRotation(photoPath))
        return if (m.isIdentity) {
            original
        } else {
            Bitmap.createBitmap(original, 0, 0, width, height, m, true)
                    .also { original.recycle() }
        }

    }

    /**
     * cropBox is reset to the full bounds before updateSizes runs, because updateSizes crops
     * through cropBox and would otherwise apply the previous photo's crop.
     */
    private fun loadBitmap(bitmap: Bitmap) {
        synchronized(originalFullSizeImage) {
            originalFullSizeImage.storeBitmap(bitmap)
        }
        cropBox = Box(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()))
        updateSizes(bitmap)
    }

    /**
     * Builds a single matrix from the box: flips about the image center, rotates about the crop
     * center, then shifts by the box translation so the crop lands at the origin. Because the
     * calls are postScale and then postRotate, flips apply to the pixels before the rotation. The
     * result is drawn into a new bitmap sized by rotationSafeWidthHeight, and the receiver is
     * recycled.
     */
    private fun Bitmap.cropAndRotate(): Bitmap {
        cropBox.apply {
            val fullWidth = this@cropAndRotate.width.toFloat()
            val fullHeight = this@cropAndRotate.height.toFloat()
            if (cropRotateRequired(fullWidth, fullHeight)) {

                val m = Matrix()
                val centerPoint = center
                val (w, h) = rotationSafeWidthHeight
                if (isFlippedHorizontal) {
                    m.postScale(-1F, 1F, fullWidth / 2f, fullHeight / 2f)
                }
                if (isFlippedVertical) {
                    m.postScale(1F, -1F, fullWidth / 2f, fullHeight / 2f)
                }

                m.postRotate(cropBox.rotation.degrees, centerPoint.x, centerPoint.y)
                m.postTranslate(-translation.x, -translation.y)

                val preBounds = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
                Canvas(preBounds).drawBitmap(this@cropAndRotate, m, null)
                this@cropAndRotate.recycle()
                return preBounds
            } else return this@cropAndRotate
        }
    }

    /**
     * Derives the resized image and the thumbnail from the cropped bitmap. It writes all four
     * derived holders, so the resized image, the previous image and both thumbnails restart
     * without any steps applied.
     */
    private fun updateSizes(bitmap: Bitmap) {
        val origBitmap = bitmap.cropAndRotate()
        var resizedWidth = origBitmap.width
        var resizedHeight = origBitmap.height
        val previewWidth = OnboardingDialogs.screenWidth()
        // Scales down to the screen width, keeping the aspect ratio; for example, a 4000x3000 crop
        // on a 1080-wide screen gives mult 0.27 and 1080x810.
        if (resizedWidth > previewWidth) {
            val mult = previewWidth / resizedWidth.toFloat()
            resizedWidth = (resizedWidth * mult).toInt()
            resizedHeight = (resizedHeight * mult).toInt()
        }
        val maxSize = MaxSizeConfig.maxEdgeLength()
        // Then caps the longer edge; with a max edge of 720, the 1080x810 above gets mult 720/1080
        // and becomes 720x540.
        if (max(resizedWidth, resizedHeight) > maxSize) {
            val mult = if (resizedWidth > resizedHeight) maxSize.toFloat() / resizedWidth else maxSize.toFloat() / resizedHeight
            resizedWidth = (resizedWidth * mult).toInt()
            resizedHeight = (resizedHeight * mult).toInt()
        }
        // When neither limit changed the size, the cropped bitmap is used directly instead of
        // going through blurAndResize.
        val resized = if (origBitmap.width == resizedWidth && origBitmap.height == resizedHeight) {
            origBitmap
        } else {
            RenderScriptFilters.blurAndResize(FilterRegistry.renderScript, origBitmap, resizedWidth, resizedHeight)
        }
        synchronized(originalResizedImage) {
            originalResizedImage.storeBitmap(resized)
        }
        synchronized(previousImage) {
            previousImage.storeBitmap(resized)
        }
        val tinyScale = OnboardingDialogs.gridColumnWidth()
        // A centered square crop that is one grid column wide on each side.
        val tiny: Bitmap = ThumbnailUtils.extractThumbnail(resized, tinyScale, tinyScale)

        synchronized(originalThumbnail) {
            originalThumbnail.storeBitmap(tiny)
        }
        synchronized(currentThumbnail) {
            currentThumbnail.storeBitmap(tiny)
        }
        processing = false

        tiny.also {
            it.recycle()
        }
        // This check keeps one bitmap from being recycled twice when no resize happened.
        if (origBitmap != resized) resized.also { it.recycle() }
        origBitmap.recycle()
    }

    /**
     * After a new photo is loaded, the history and the redo stack start empty.
     */
    private fun loadPhoto(photoPath: String) {
        loadBitmap(decodePhoto(photoPath))
        history = RecipeStep()
        redoSteps.clear()
    }

    /**
     * cropBox must be set before updateSizes, which crops through it. updateSizes resets
     * currentThumbnail to the bare thumbnail, so the whole history is applied to it again, and
     * renderSteps rebuilds previousImage from the new resized image.
     */
    private fun setCrop(newCrop: Box) {
        cropBox = newCrop
        val original: Bitmap = originalFullSizeImage.bitmap
        updateSizes(original)
        synchronized(currentThumbnail) {
            val current: Bitmap = currentThumbnail.bitmapAndFree
            currentThumbnail.storeBitmap(history.fullyProcessImage(current))
        }
        processing = false
        renderSteps()
    }

    /**
     * Runs the steps on RenderScript allocations. alloc starts as the resized base, and each step
     * is processed with alloc and allocFrom. The result is read from allocFrom into a new bitmap
     * of the base's size and config, then stored as previousImage. With steps A, B and C, only A
     * and B run.
     */
    private fun renderSteps() {
        synchronized(previousImage) {
            val rs = FilterRegistry.renderScript
            val bitmap: Bitmap = originalResizedImage.bitmap
            val alloc = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
            val allocFrom = Allocation.createTyped(rs, alloc.type)
            val origW = bitmap.width
            val origH = bitmap.height
            val blendScript = ScriptIntrinsicBlend.create(rs, alloc.element)

            // every step except the last one is rendered into the previous image
            val sublist = history.steps
                    .subList(0, history.steps.size - 1)
            if (sublist.isNotEmpty()) {
                sublist.subList(0, history.steps.size - 1).forEachIndexed { i, recipe ->
                    if (i > 0) blendScript.forEachSrc(allocFrom, alloc)
                    recipe.processAllocations(rs, alloc, allocFrom, origW, origH)
                }
            } else {
                // With only one step in history, the unprocessed base is copied into allocFrom, so
                // previousImage equals the resized image.
                blendScript.forEachSrc(alloc, allocFrom)
            }

            alloc.destroy()
            val picture = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
            allocFrom.copyTo(picture)
            allocFrom.destroy()
            previousImage.storeBitmap(picture)
        }
    }


    /**
     * Passes addToHistory as false so the rest of the redo stack survives a redo.
     */
    private fun redo() {
        if (!canRedo()) return
        val step = redoSteps.pop()
        pushStep(step, false)
    }

    /**
     * Orientations other than the three rotations, including the mirrored ones, give 0. Any
     * exception while reading the tags also gives 0, after its stack trace is printed.
     */
    private fun readExifRotation(photoPath: String): Float {
        var rotate = 0f
        try {
            val exif = ExifInterface(photoPath)
            val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180f
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90f
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rotate
    }

    /**
     * Moves the last step onto the redo stack, rebuilds previousImage, and processes the
     * unprocessed thumbnail through the remaining history.
     */
    @Synchronized
    private fun undo() {
        if (!canUndo()) return
        val removed = history.steps.removeAt(history.steps.lastIndex)
        redoSteps.push(removed)
        renderSteps()
        synchronized(currentThumbnail) {
            val pixelScale: Bitmap = originalThumbnail.bitmap
            currentThumbnail.storeBitmap(history.fullyProcessImage(pixelScale))
        }
        processing = false
    }

    /**
     * The copy is what goes into history, and applyAdjustment later edits history.steps.last(),
     * which is that copy. The images are updated step by step rather than rebuilt from the
     * original.
     */
    @Synchronized
    private fun pushStep(step: RecipeItem, addToHistory: Boolean = true) {
        val pushed = step.copy()
        history.steps.add(pushed)
        if (addToHistory) redoSteps.clear()


        synchronized(previousImage) {
            // The step that was last before this push is now second to last. Applying it to
            // previousImage keeps that image at every step but the last. This needs history to
            // hold at least one step before the push.
            val previous = history.steps[history.steps.lastIndex - 1]

            val preImage: Bitmap = previousImage.bitmapAndFree
            previousImage.storeBitmap(previous.fullyProcessImage(preImage, true))
        }


        synchronized(currentThumbnail) {
            // Only the new step is applied, on top of the thumbnail that already shows the earlier
            // steps.
            val current: Bitmap = currentThumbnail.bitmapAndFree
            currentThumbnail.storeBitmap(pushed.fullyProcessImage(current, true))
        }

        PicassoMemoryCache.clear()

        processing = false

    }


    /**
     * Turns a slider position in 0..200 into a step value. Type 1 maps onto 0..1, and types 2 to 5
     * map onto -1..1. calculateValue uses the same bounds in reverse, so the two must change
     * together. Any other type throws.
     */
    fun adjustmentValue(type: Int, value: Int): Float = when (type) {
        1 -> interpolate(value, 200, 0f, 1f)
        2 -> interpolate(value, 200, -1f, 1f)
        3 -> interpolate(value, 200, -1f, 1f)
        4 -> interpolate(value, 200, -1f, 1f)
        5 -> interpolate(value, 200, -1f, 1f)
        else -> throw IllegalArgumentException("Unsupported Adjustment Type")
    }


    /**
     * Writes the value onto the last history step. SliderChanged passes false, so dragging only
     * changes the value. SliderChangeCompleted passes true, so the thumbnail is rebuilt once, when
     * the slider is released.
     */
    @Synchronized
    private fun applyAdjustment(type: Int, value: Int, updateThumbnail: Boolean = false) {

        val translated = adjustmentValue(type, value)

        when (type) {
            1 -> history.steps.last().amount = translated
            2 -> history.steps.last().light = translated
            3 -> history.steps.last().contrast = translated
            4 -> history.steps.last().color = translated
            5 -> history.steps.last().warmth = translated
        }
        if (updateThumbnail) {

            synchronized(currentThumbnail) {
                val pixelScale: Bitmap = originalThumbnail.bitmap
                currentThumbnail.storeBitmap(history.fullyProcessImage(pixelScale))
            }
            processing = false
        }
    }

    val viewStates: Observable<ProcessState>


    private fun createTransformer() = object : ObservableTransformer<EditEvent, ProcessState> {
        override fun apply(actions: Observable<EditEvent>): ObservableSource<ProcessState> {
            return actions.flatMap { action ->
                when (action) {
                    is EditEvent.NewImage -> Observable.just(action.photoPath)
                            .map { path ->
                                loadPhoto(path)
                                if (recycleImages()) {
                                    // 2 selects the light adjustment, and calculateValue reads its
                                    // slider position back from the last step. 200 is the same
                                    // slider span used by adjustmentValue.
                                    ProcessState.ImageProcessed(2, calculateValue(2), 200, canUndo(), canRedo())
                                } else {
                                    ProcessState.Idle
                                }
                            }
                            // A file that does not decode as an image also ends as Idle.
                            .onErrorReturnItem(ProcessState.Idle)
                            .startWith(ProcessState.Ready)
                            .subscribeOn(RxSchedulers.ioScheduler())
                            .observeOn(RxSchedulers.mainThreadScheduler())
                    is EditEvent.UpdateCrop -> Observable.just(action.newCrop)
                            .doOnNext { sized ->
                                setCrop(sized)
                            }
                            .map<ProcessState> {
                                // Each io branch emits Ready at once through startWith, before its
                                // image work finishes.
                                ProcessState.ImageProcessed(2, calculateValue(2), 200, canUndo(), canRedo())
                            }
                            .startWith(ProcessState.Ready)
                            .subscribeOn(RxSchedulers.ioScheduler())
                            .observeOn(RxSchedulers.mainThreadScheduler())
                    is EditEvent.AddStep -> Observable.just(action.newStep)
                            .doOnNext { step ->
                                pushStep(step)
                            }
                            .map<ProcessState> {
                                // After a new step is added, the light slider is not shown;
                                // instead the amount slider (type 1) is reported, at the new
                                // step's value.
                                ProcessState.ImageProcessed(1, calculateValue(1), 200, canUndo(), canRedo())
                            }
                            .startWith(ProcessState.Ready)
                            .subscribeOn(RxSchedulers.ioScheduler())
                            .observeOn(RxSchedulers.mainThreadScheduler())
                    is EditEvent.ShowAdjustment -> {
                        // No image work is done here, so this branch emits at once without
                        // changing schedulers.
                        Observable.just(ProcessState.ShowAdjustment(action.event, calculateValue(action.event.type), 200, canUndo(), canRedo()))
                    }
                    is EditEvent.SliderChanged -> Observable.just(action)
                            .doOnNext { slider ->
                                applyAdjustment(slider.type, slider.amount)
                            }
                            .map {
                                // No image work runs while dragging, so this branch stays on the
                                // thread that delivers the event.
                                ProcessState.AdjustmentUpdated(it.type, calculateValue(it.type), 200, canUndo(), canRedo())
                            }
                    is EditEvent.SliderChangeCompleted -> Observable.just(action)
                            .doOnNext { slider ->
                                applyAdjustment(slider.type, slider.amount, true)
                            }
                            .map {
                                ProcessState.AdjustmentUpdated(it.type, calculateValue(it.type), 200, canUndo(), canRedo())
                            }
                    is EditEvent.ChangeUi -> Observable.just(action.event)
                            .doOnNext { event ->
                                //prevent list change when processing
                                if (!processing) {
                                    // Only the filter and my-style selections rebuild a list;
                                    // other UI events just pass through as ChangeUi.
                                    when (event) {
                                        is EditUiEvent.SelectFilters -> buildFilterList(event.type)
                                        is EditUiEvent.SelectMyStyle -> buildStepList(event.type)
                                        else -> {
                                        }
                                    }
                                }
                            }
                            .map { ProcessState.ChangeUi(it) }
                    // Undo takes back the last step.
                    EditEvent.Undo -> Observable.just(Unit)
                            .doOnNext {
                                undo()
                            }
                            .map<ProcessState> {
                                // The state is built after undo returns, so canUndo and canRedo
                                // reflect the stack that undo just changed.
                                ProcessState.ImageProcessed(2, calculateValue(2), 200, canUndo(), canRedo())
                            }
                            .startWith(ProcessState.Ready)
                            .subscribeOn(RxSchedulers.ioScheduler())
                            .observeOn(RxSchedulers.mainThreadScheduler())
                    // Redo re-applies the last undone step.
                    EditEvent.Redo -> Observable.just(Unit)
                            .doOnNext {
                                redo()
                            }
                            .map<ProcessState> {
                                ProcessState.ImageProcessed(2, calculateValue(2), 200, canUndo(), canRedo())
                            }
                            .startWith(ProcessState.Ready)
                            .subscribeOn(RxSchedulers.ioScheduler())
                            .observeOn(RxSchedulers.mainThreadScheduler())
                }
            }
        }

        // The type picks which source leads. The other sources follow without duplicates, in the
        // order favorites, history, recipes, most used, and the registry filters always come last.
        // For example, type 1 gives history, favorites, recipes, most used, then filters. The
        // capacity given to ArrayList is only an initial size.
        private fun buildStepList(type: Int) {
            val previews = ArrayList<RecipeItem>(FilterRegistry.filters.size + RecipeRepository.getRecipes().size)
            val adj = adjustments
            when (type) {
                0 -> {
                    previews.addAll(adj.getFavoriteSteps())
                    previews.addAllIfAbsent(adj.getHistory())
                    previews.addAllIfAbsent(RecipeRepository.getRecipes())
                    previews.addAllIfAbsent(adj.getMostUsed())
                }
                1 -> {
                    previews.addAll(adj.getHistory())
                    previews.addAllIfAbsent(adj.getFavoriteSteps())
                    previews.addAllIfAbsent(RecipeRepository.getRecipes())
                    previews.addAllIfAbsent(adj.getMostUsed())
                }
                2 -> {
                    previews.addAll(RecipeRepository.getRecipes())
                    previews.addAllIfAbsent(adj.getFavoriteSteps())
                    previews.addAllIfAbsent(adj.getHistory())
                    previews.addAllIfAbsent(adj.getMostUsed())
                }
                3 -> {
                    previews.addAll(adj.getMostUsed())
                    previews.addAllIfAbsent(adj.getFavoriteSteps())
                    previews.addAllIfAbsent(adj.getHistory())
                    previews.addAllIfAbsent(RecipeRepository.getRecipes())
                }
                else -> throw IllegalArgumentException("Unhandled type int")
            }
            previews.addAllIfAbsent(FilterRegistry.filters)

            generatePreviews(previews)
        }

        private fun generatePreviews(previewsToGenerate: List<RecipeItem>) {
            // The thumbnail width is a third of the screen minus a margin on each side; for
            // example, a 1080 screen with an 8 px margin gives 360 - 16 = 344.
            val im = PicTapGoApp.instance.resources.getDimensionPixelSize(R.dimen.processing_adapter_image_margin)
            val thumbWidth = OnboardingDialogs.screenWidth() / 3 - im * 2

            val picasso = Picasso.get()
            // fetch loads each preview at low priority without a target, so the images are ready
            // when the list shows them.
            previewsToGenerate.forEach { it ->
                picasso.load(it.outputUri)
                        .resize(thumbWidth, thumbWidth)
                        .centerInside()
                        .priority(Picasso.Priority.LOW)
                        .fetch()
            }


            // Set after the fetches are queued; it blocks further list rebuilds until an image
            // operation resets it.
            processing = true
        }

        // The type picks a filter category. For any type other than 0, the remaining filters are
        // added without duplicates. Recipes are always appended at the end.
        private fun buildFilterList(type: Int) {
            val previews = ArrayList<RecipeItem>(FilterRegistry.filters.size + RecipeRepository.getRecipes().size)
            val addedFilters = when (type) {
                0 -> FilterRegistry.filters
                1 -> FilterRegistry.getBasicFilters()
                2 -> FilterRegistry.getColorFilters()
                3 -> FilterRegistry.getBwFilters()
                else -> throw IllegalArgumentException("Unhandled type int")
            }
            previews.addAll(addedFilters)
            if (type != 0) {
                //make sure to include everything somewhere
                previews.addAllIfAbsent(FilterRegistry.filters)
            }
            previews.addAll(RecipeRepository.getRecipes())
            generatePreviews(previews)
        }

        // The reverse of adjustmentValue: it reads the field that the type selects from the last
        // history step and maps it back into the 0..200 slider range.
        private fun calculateValue(type: Int): Int = when (type) {
            1 -> inverseInterpolate(0f, 1f, history.steps.last().amount, 200)
            2 -> inverseInterpolate(-1f, 1f, history.steps.last().light, 200)
            3 -> inverseInterpolate(-1f, 1f, history.steps.last().contrast, 200)
            4 -> inverseInterpolate(-1f, 1f, history.steps.last().color, 200)
            5 -> inverseInterpolate(-1f, 1f, history.steps.last().warmth, 200)
            else -> throw IllegalArgumentException("Unhandled type")
        }


    }

    init {
        // replay(1) with refCount and the permanent subscriber keep the chain running even with no
        // UI attached. Late subscribers receive the last state. The first Ready is added after
        // observeOn, so replay holds it from the start and hasPendingState never waits for the
        // main thread.
        viewStates = actions.compose(createTransformer())
                .subscribeOn(RxSchedulers.ioScheduler())
                .observeOn(RxSchedulers.mainThreadScheduler())
                .startWith(ProcessState.Ready)
                .replay(1)
                .refCount()
        actionsDisposable = viewStates.subscribe()
    }

}
