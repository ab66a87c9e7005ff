/*
 * Image-processing helpers built on RenderScript. They provide a Gaussian blur that subsamples
 * when the radius exceeds the intrinsic's 25px limit, optionally followed by a blur-effect pass,
 * and a blur-then-bicubic downscale of a bitmap. They also build a weighted color matrix and 3D
 * lookup tables, either loaded from a PNG grid or built from tone-curve splines. Callers own the
 * Allocations they pass in and the ones returned; each method destroys only the scripts and
 * temporary allocations it creates itself. preloadFilterPreviews hands the registered filters to
 * FilterPreloader on the IO scheduler.
 */
package com.cyvedor.pictapgo.recipe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.Matrix4f
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.ScriptIntrinsicColorMatrix
import android.renderscript.ScriptIntrinsicResize
import android.renderscript.Type
import android.support.v4.math.MathUtils

import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.scripts.ScaledBlurScript
import com.cyvedor.pictapgo.scripts.BlurEffectScript
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.clamp
import com.cyvedor.pictapgo.util.distance

import io.reactivex.Observable

import kotlin.math.roundToInt

object RenderScriptFilters {
    /**
     * Blurs src into dst; the two may be the same allocation, as in blurAndResize. With
     * scaleByDistance the radius is multiplied by distance(width, height). ScriptIntrinsicBlur
     * accepts at most 25, so larger radii are halved repeatedly and the image size is halved with
     * them. For example, radius 80 on a 1000x600 image becomes 40 and then 20, with subsampleAmt
     * 0.25 and the blur run at 250x150.
     */
    fun applyBlur(
        rs: RenderScript,
        src: Allocation,
        dst: Allocation,
        width: Int,
        height: Int,
        radius: Float,
        scaleByDistance: Boolean = true
    ) {
        var adjustedRadius = if (scaleByDistance) radius * distance(width, height) else radius
        var w = width
        var h = height
        var subsampleAmt = 1f
        while (adjustedRadius > 25f) {
            adjustedRadius /= 2f
            subsampleAmt /= 2f
            w = (w / 2f).roundToInt()
            h = (h / 2f).roundToInt()
        }
        // This equals exactly 1f only when the loop never ran, since halving 1f is exact.
        if (subsampleAmt == 1f) {
            // radius is within 25px; blur directly
            ScriptIntrinsicBlur.create(rs, src.element).run {
                setRadius(adjustedRadius.clamp(0f, 25f))
                setInput(src)
                forEach(dst)
                destroy()
            }
        } else {
            // radius is more than 25px; need to subsample
            val srcConfig = src.element.toBitmapConfig()
            val bitmap = Bitmap.createBitmap(width, height, srcConfig)
            src.copyTo(bitmap)
            val subSampled = Bitmap.createScaledBitmap(bitmap, w, h, true)
            bitmap.recycle()
            val subSampledAllocation = Allocation.createFromBitmap(
                rs,
                subSampled,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT
            )
            subSampled.recycle()

            // Run blur on the downsampled image
            ScriptIntrinsicBlur.create(rs, src.element).run {
                setRadius(adjustedRadius.clamp(0f, 25f))
                setInput(subSampledAllocation)
                // Input and output are the same allocation, so the subsampled image is blurred in
                // place.
                forEach(subSampledAllocation)
                destroy()
            }

            // Scale the downsampled blurred image back into the dst allocation
            ScaledBlurScript(rs).apply {
                // Upsamples the w x h blurred allocation back to width x height into dst; the
                // temporary allocation is destroyed only after this call has used it.
                applyScaled(subSampledAllocation, dst, w, h, width, height)
                subSampledAllocation.destroy()
                destroy()
            }
        }
    }

    fun applyBlurWithEffect(
        rs: RenderScript,
        src: Allocation,
        dst: Allocation,
        width: Int,
        height: Int,
        radius: Float,
        strength: Float
    ) {
        // The blur must finish writing dst before BlurEffectScript runs over src and dst with the
        // given strength.
        applyBlur(rs, src, dst, width, height, radius)
        BlurEffectScript(rs).apply {
            setStrength(strength)
            apply(src, dst)
            destroy()
        }
    }

    fun blurAndResize(
        renderScript: RenderScript,
        original: Bitmap,
        width: Int,
        height: Int,
        recycleOriginal: Boolean = false
    ): Bitmap {
        // blur, then downscale with a bicubic resize
        val percentLargerThanMat = original.width / width.toFloat()
        // Blur strength grows with the downscale ratio, measured on width only. Shrinking 2000px
        // to 500px gives ratio 4, so sigma = 4/π*2.5-1.5 ≈ 1.68. Ratios at or below about 1.88
        // give sigma ≤ 0, which is floored to 0.0001 so the radius stays positive.
        val sigma = percentLargerThanMat / Math.PI.toFloat() * 2.5f - 1.5f
        val sigmaClamped = maxOf(0.0001f, sigma)

        val origAlloc = Allocation.createFromBitmap(renderScript, original)
        // scaleByDistance is false, so sigma is used directly as a pixel radius, and the blur
        // writes back into origAlloc.
        applyBlur(
            renderScript,
            origAlloc,
            origAlloc, // inPlace
            original.width,
            original.height,
            sigmaClamped,
            false
        )
        val resize = ScriptIntrinsicResize.create(renderScript)
        resize.setInput(origAlloc)
        val resized = Bitmap.createBitmap(width, height, original.config)
        val resizedAllocation = Allocation.createFromBitmap(renderScript, resized)
        // Bicubic resample from the blurred full-size allocation into a width x height allocation
        // backed by the new bitmap.
        resize.forEach_bicubic(resizedAllocation)
        origAlloc.destroy()

        // swap a throwaway input into the resize script before destroying it
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply {
            Allocation.createFromBitmap(renderScript, this).apply {
                resize.setInput(this) // detaches the real input
                resize.destroy()
                destroy()
            }
            recycle()
        }

        if (recycleOriginal) original.recycle()
        // The resize wrote only into the allocation; this copy is what fills the returned bitmap.
        // The original may already be recycled here, since nothing reads it after the resize.
        resizedAllocation.copyTo(resized)
        resizedAllocation.destroy()

        return resized
    }

    // indices of the diagonal of a 4x4 matrix
    private val levelOffsets = intArrayOf(0, 5, 10, 15)

    // identity matrix
    private fun buildMaskMatrix() = FloatArray(16) { i ->
        if (i in levelOffsets) 1f else 0f
    }.run { Matrix4f(this) }

    /**
     * Every column of the first three rows holds one weight per input channel, so each output
     * color channel becomes weightR*R + weightG*G + weightB*B plus addToRgb. Alpha keeps its
     * identity row and gets no offset. With the defaults, pure red (1,0,0) becomes gray 0.3 in all
     * three channels.
     */
    fun createWeightedColorMatrix(
        renderScript: RenderScript,
        weightR: Float = 0.3f,
        weightG: Float = 0.59f,
        weightB: Float = 0.11f,
        addToRgb: Float = 0f
    ): ScriptIntrinsicColorMatrix {
        return buildMaskMatrix().apply {
            set(0, 0, weightR)
            set(0, 1, weightR)
            set(0, 2, weightR)
            set(1, 0, weightG)
            set(1, 1, weightG)
            set(1, 2, weightG)
            set(2, 0, weightB)
            set(2, 1, weightB)
            set(2, 2, weightB)
        }.run {
            ScriptIntrinsicColorMatrix.create(renderScript).also {
                it.setColorMatrix(this)
                it.setAdd(addToRgb, addToRgb, addToRgb, 0f)
            }
        }
    }

    /**
     * Reads a square PNG whose width is a multiple of 4 and repacks it as a size x size x 16 RGBA
     * allocation. Green picks the tile in the 4x4 grid, blue the column inside the tile and red
     * the row. For example, a 64px PNG gives size 16, and g=5, b=3, r=7 reads pixel (1*16+3,
     * 1*16+7) = (19, 23).
     */
    fun loadLutFromPng(renderScript: RenderScript, drawableRes: Int): Allocation {
        val bitmap = BitmapFactory.decodeResource(PicTapGoApp.instance.run { resources }, drawableRes)
        val w = bitmap.width
        val h = bitmap.height

        if (w != h) throw IllegalArgumentException("PNG must be square: w=$w; h=$h")
        if (w % 4 != 0) throw IllegalArgumentException("We only support 4x4 tables")

        // the PNG holds the table as a 4x4 grid of size x size tiles
        val size = w / 4

        val temp = ByteArray(w * h * 4)
        var temp_index = 0
        // Bytes are written with red varying fastest, then green, then blue, matching the X, Y and
        // Z order of the allocation.
        for (b in 0 until size) {
            for (g in 0 until size) {
                for (r in 0 until size) {
                    val xOff = g % 4 * size + b
                    val yOff = g / 4 * size + r
                    val pixel = bitmap.getPixel(xOff, yOff)
                    temp[temp_index] = Color.red(pixel).toByte()
                    temp[temp_index + 1] = Color.green(pixel).toByte()
                    temp[temp_index + 2] = Color.blue(pixel).toByte()
                    temp[temp_index + 3] = Color.alpha(pixel).toByte()
                    temp_index += 4
                }
            }
        }

        bitmap.recycle()

        val b = Type.Builder(renderScript, Element.RGBA_8888(renderScript))
        b.setX(size)
        b.setY(size)
        b.setZ(16)
        b.setMipmaps(false)
        val outAllocation = Allocation.createTyped(renderScript, b.create())
        outAllocation.copyFrom(temp)
        return outAllocation
    }

    /**
     * Builds a size³ RGBA 3D lookup table. Each channel value passes through its own spline and
     * then the shared rgbSpline, and amount blends from identity (0) to the full curve (1), with
     * the result clamped to [0,1]. The layout puts red along X, green along Y and blue along Z,
     * and size must be at least 2 for the index-to-value mapping.
     */
    fun createCurveLut(
        renderScript: RenderScript,
        amount: Float,
        rgbSpline: Spline = Spline(),
        rSpline: Spline = Spline(),
        gSpline: Spline = Spline(),
        bSpline: Spline = Spline(),
        size: Int = 16
    ): Allocation {
        val temp = ByteArray(size * size * size * 4)
        // pre-fill the LUT with solid white
        // this ensures that alpha=255
        for (i in temp.indices) temp[i] = 255.toByte()
        var x = 0
        var y = 0
        var z = 0
        var index = 0
        while (z < size) {
            // Maps an index 0..size-1 onto 0..1; with size 16, z=5 gives b=1/3.
            val b = z / (size - 1).toFloat()
            val b_ = MathUtils.clamp(LerpFunction.lerp(b, rgbSpline.getValue(bSpline.getValue(b)), amount), 0f, 1f)

            while (y < size) {
                val g = y / (size - 1).toFloat()
                val g_ = MathUtils.clamp(LerpFunction.lerp(g, rgbSpline.getValue(gSpline.getValue(g)), amount), 0f, 1f)

                while (x < size) {
                    val r = x / (size - 1).toFloat()
                    val r_ = MathUtils.clamp(LerpFunction.lerp(r, rgbSpline.getValue(rSpline.getValue(r)), amount), 0f, 1f)

                    // toInt truncates, so 0.999 gives 254. toByte keeps the low 8 bits, so 200 is
                    // stored as -56, the same bit pattern as unsigned 200.
                    temp[index + 0] = (255f * r_).toInt().toByte()
                    temp[index + 1] = (255f * g_).toInt().toByte()
                    temp[index + 2] = (255f * b_).toInt().toByte()
                    index += 4

                    x++
                }

                // x and y are declared outside the loops, so they must be reset before the next
                // row and slice.
                x = 0
                y++
            }

            y = 0
            z++
        }

        val b = Type.Builder(renderScript, Element.RGBA_8888(renderScript))
        b.setX(size)
        b.setY(size)
        b.setZ(size)
        b.setMipmaps(false)

        // defaults to MIPMAP_NONE & USAGE_SCRIPT
        val vtbl = Allocation.createTyped(renderScript, b.create())
        vtbl.copyFrom(temp)
        return vtbl
    }

    /**
     * Returns immediately; the filters are run on the IO scheduler and the subscription is not
     * kept.
     */
    fun preloadFilterPreviews() {
        Observable.just(FilterRegistry.filters)
            .subscribeOn(RxSchedulers.ioScheduler())
            .subscribe(FilterPreloader)
    }
}
