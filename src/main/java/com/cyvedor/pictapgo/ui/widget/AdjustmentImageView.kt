/*
 * Shows a photo preview whose pixels come from RenderScript adjustments driven by the editor's
 * state. On attach it subscribes to the editor's view states. It rebuilds its bitmaps when an
 * image is processed and reruns only the adjustment pass when an adjustment changes. loadBitmaps
 * runs the last history step's script over the previous image and prepares allocations that
 * applyAdjustments reuses to write light, contrast, color, warmth and optional blending into
 * filterBitmap. updateMatrix fits the selected bitmap into the padded view, onDraw and the outline
 * provider both use that matrix, and detaching releases the bitmaps and allocations.
 */
package com.cyvedor.pictapgo.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Outline
import android.renderscript.Allocation
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider

import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.crop.PhotoEditor
import com.cyvedor.pictapgo.crop.ProcessState
import com.cyvedor.pictapgo.scripts.AdjustScript
import com.cyvedor.pictapgo.scripts.AlphaBlendFilter
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.isNotDisposed

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

class AdjustmentImageView : AppCompatImageView {

    private lateinit var editDomain: PhotoEditor
    private var scriptBitmap: Bitmap? = null
    private var filterBitmap: Bitmap? = null
    /**
     * These three allocations persist between applyAdjustments calls and are recreated only when
     * the previous image's size differs from filterBitmap.
     */
    private var inputAllocation: Allocation? = null
    private var outputAllocation: Allocation? = null
    private var scratchAllocation: Allocation? = null
    /**
     * Starts out disposed so that the first onAttachedToWindow subscribes.
     */
    private var disposable: Disposable = Disposables.disposed()

    private val adjustScript = AdjustScript(FilterRegistry.renderScript)
    private val curveScript = AlphaBlendFilter(FilterRegistry.renderScript)

    private var imageSource = ImageSource.FILTER
    private val imageMatrix = Matrix()
    /**
     * Holds two x,y pairs, the bitmap's top-left and bottom-right corners, which mapPoints
     * transforms in place.
     */
    private val matrixValues = FloatArray(4)

    private val outlineProvider = OutlineProvider()

    private inner class OutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The outline is sized from filterBitmap, whichever imageSource is selected, and is
            // left unset until that bitmap exists.
            val bitmap = filterBitmap ?: return

            matrixValues[0] = 0f
            matrixValues[1] = 0f
            matrixValues[2] = bitmap.width.toFloat()
            matrixValues[3] = bitmap.height.toFloat()
            imageMatrix.mapPoints(matrixValues)

            // Padding is added because onDraw translates the canvas by the same padding before
            // drawing with imageMatrix.
            val left = paddingLeft
            val top = paddingTop
            outline.setRect(matrixValues[0].toInt() + left,
                    matrixValues[1].toInt() + top,
                    matrixValues[2].toInt() + left,
                    matrixValues[3].toInt() + top)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        setOutlineProvider(this.outlineProvider)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // editDomain is lateinit, so it must be assigned here before loadBitmaps or
        // applyAdjustments read it.
        editDomain = PicTapGoApp.instance.domainProvider.editDomain

        // Skips subscribing when a live subscription already exists, so states are not handled
        // twice.
        if (disposable.isDisposed) {
            disposable = editDomain.viewStates
                    .observeOn(RxSchedulers.mainThreadScheduler())
                    .subscribe({
                        // States arrive on the main thread, so bitmap work and invalidation run
                        // there; any other state is ignored.
                        when (it) {
                            is ProcessState.AdjustmentUpdated -> refreshPreview()
                            is ProcessState.ImageProcessed -> loadBitmaps()
                            else -> Unit
                        }
                    })
        }

        // Builds the preview at once from the current previous image; loadBitmaps returns early if
        // there is none.
        loadBitmaps()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (disposable.isNotDisposed()) {
            disposable.dispose()
        }

        // Nulling the fields afterwards makes the next loadBitmaps see filterBitmap as null and
        // recreate every bitmap and allocation.
        scriptBitmap?.recycle()
        filterBitmap?.recycle()
        inputAllocation?.destroy()
        outputAllocation?.destroy()
        scratchAllocation?.destroy()

        filterBitmap = null
        scriptBitmap = null
        inputAllocation = null
        outputAllocation = null
        scratchAllocation = null
    }

    override fun onDraw(canvas: Canvas) {
        val bitmapToUse = getBitmapToUse() ?: return

        // Restoring to the saved count undoes the padding translation for later drawing.
        val save = canvas.saveCount
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawBitmap(bitmapToUse, imageMatrix, null)
        canvas.restoreToCount(save)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
        invalidate()
    }

    fun setImageSource(newImage: ImageSource) {
        imageSource = newImage
        updateMatrix()
        invalidate()
    }

    /**
     * Worked example: a 2000x1000 bitmap in 1000x1000 of content gives scale = min(0.5, 1.0) =
     * 0.5, dx = 0, dy = round((1000 - 500) * 0.5) = 250. A bitmap that already fits keeps scale 1
     * and is only centered.
     */
    private fun updateMatrix() {
        val bitmapToUse = getBitmapToUse() ?: return

        val bW = bitmapToUse.width
        val bH = bitmapToUse.height
        val vW = width - paddingLeft - paddingRight
        val vH = height - paddingTop - paddingBottom

        val scale: Float
        if (bW <= vW && bH <= vH) {
            scale = 1f
        } else {
            scale = Math.min(vW.toFloat() / bW.toFloat(), vH.toFloat() / bH.toFloat())
        }

        val dx: Float = Math.round((vW - bW * scale) * 0.5f).toFloat()
        val dy: Float = Math.round((vH - bH * scale) * 0.5f).toFloat()

        imageMatrix.reset()
        imageMatrix.setScale(scale, scale)
        imageMatrix.postTranslate(dx, dy)

        invalidateOutline()
    }

    /**
     * ORIGINAL and PREVIOUS read their bitmaps from the editor on each call, while FILTER returns
     * this view's processed bitmap.
     */
    private fun getBitmapToUse(): Bitmap? {
        val editor = PicTapGoApp.instance.domainProvider.editDomain

        return when (imageSource) {
            ImageSource.ORIGINAL -> editor.originalResizedImage.bitmap
            ImageSource.PREVIOUS -> editor.previousImage.bitmap
            ImageSource.FILTER -> filterBitmap
        }
    }

    private fun loadBitmaps() {
        val bitmap = editDomain.previousImage.bitmap ?: return

        // The old script result is dropped before a new one replaces it below, unless it was
        // already recycled.
        if (scriptBitmap?.isRecycled == false) {
            scriptBitmap?.recycle()
            scriptBitmap = null
        }

        val renderScriptContext = FilterRegistry.renderScript

        val inAllocation = Allocation.createFromBitmap(renderScriptContext, bitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT)
        val outAllocation = Allocation.createTyped(renderScriptContext, inAllocation.type)

        // scriptBitmap holds the previous image after the last history step's script; the
        // temporary allocations are destroyed as soon as their data is copied out.
        editDomain.history.steps.last().applyScript(
                renderScriptContext,
                inAllocation,
                outAllocation,
                bitmap.width,
                bitmap.height)

        inAllocation.destroy()

        // The copy target matches the source's size and config, so copyTo from an allocation of
        // the same type fits.
        val reducedBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        outAllocation.copyTo(reducedBitmap)
        outAllocation.destroy()

        scriptBitmap = reducedBitmap

        // Recreate the target bitmap and allocations when the size changed
        if (filterBitmap == null
                || filterBitmap!!.width != bitmap.width
                || filterBitmap!!.height != bitmap.height) {
            if (filterBitmap != null && !filterBitmap!!.isRecycled) {
                filterBitmap!!.recycle()
                filterBitmap = null
            }

            filterBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

            val rS = FilterRegistry.renderScript

            inputAllocation?.destroy()
            outputAllocation?.destroy()
            scratchAllocation?.destroy()

            // Both allocations take scriptBitmap's layout, and their contents are refreshed on
            // every load at the copyFrom below.
            inputAllocation = Allocation.createFromBitmap(rS, scriptBitmap!!,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT)
            outputAllocation = Allocation.createFromBitmap(rS, scriptBitmap!!,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT)
            scratchAllocation = Allocation.createTyped(rS, outputAllocation!!.type)
        }

        // Runs on every load, including when the allocations were reused, so the adjustment input
        // always matches the new script result.
        inputAllocation!!.copyFrom(scriptBitmap)
        // scratchAllocation keeps the previous image without the last step's script, for the
        // blend in applyAdjustments.
        scratchAllocation!!.copyFrom(bitmap)

        // Both copies are made by this point, and nothing after this line reads this bitmap.
        bitmap.recycle()

        applyAdjustments()
        updateMatrix()
        invalidate()
    }

    /**
     * Synchronized on the view. When scriptBitmap is null, the work goes to loadBitmaps, which
     * calls back here once it has a result. If there is no previous image, loadBitmaps returns
     * without calling back.
     */
    @Synchronized
    private fun applyAdjustments() {
        if (scriptBitmap == null) {
            loadBitmaps()
            return
        }

        val containerRecipeStep = editDomain.history.steps.last()

        adjustScript.setLight(containerRecipeStep.light)
        adjustScript.setContrast(containerRecipeStep.contrast)
        adjustScript.setColor(containerRecipeStep.color)
        adjustScript.setWarmth(containerRecipeStep.warmth)
        // Always reads from inputAllocation, which holds the script result, so repeated
        // adjustments never stack on earlier output.
        adjustScript.process(inputAllocation, outputAllocation)

        // curveScript blends with scratchAllocation only when amount is below 1.0. At 1.0 or
        // above, the output holds the plain adjusted result.
        if (containerRecipeStep.amount < 1.0f) {
            curveScript.setAmount(containerRecipeStep.amount)
            curveScript.apply(scratchAllocation, outputAllocation)
        }

        // filterBitmap is what onDraw shows when imageSource is FILTER.
        outputAllocation!!.copyTo(filterBitmap)
    }

    /**
     * Handles AdjustmentUpdated by reusing the prepared allocations without rerunning the history
     * script.
     */
    private fun refreshPreview() {
        applyAdjustments()
        invalidate()
    }

}
