/*
 * Renders OldSkoolFilter in several stages. It builds a radial mask and a blurred copy, then mixes
 * them through border, alpha, exposure and tint passes into outAllocation. Next it writes a
 * curve-graded result into inAllocation and refines it there in place, so the caller's input
 * buffer is overwritten. A single ExposureKernel spans from the middle of the chain to the final
 * pass; every other script and temporary allocation is destroyed once used.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.Float4
import android.renderscript.Int2
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import android.renderscript.ScriptIntrinsicBlend
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.distance
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.GrainRenderer
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.Spline
import com.cyvedor.pictapgo.scripts.AlphaBlendFilter
import com.cyvedor.pictapgo.scripts.ColorTintEffect
import com.cyvedor.pictapgo.scripts.ExposureKernel
import com.cyvedor.pictapgo.scripts.ColorGradeKernel
import com.cyvedor.pictapgo.scripts.TintKernel
import com.cyvedor.pictapgo.scripts.BorderEffect
import com.cyvedor.pictapgo.scripts.RadialGradientScript

class OldSkoolFilter : Filter("filter.old_skool", R.string.filter_old_skool, Category.BW) {
    override fun getVersion(): Int = 4

    override fun copyFilter(): Filter {
        return copyTyped()
    }

    override fun copy(): RecipeItem {
        return copyTyped()
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        // get mask
        val mask = Allocation.createTyped(renderScript, inAllocation.type)
        RadialGradientScript(renderScript).apply {
            setRingWidth(0f)
            // Uses ring width 0 and a radius of half of distance(width, height), centred on the
            // image. For a 1200 by 800 image the centre is (600, 400); integer halving drops odd
            // remainders.
            setRadius(distance(width, height) / 2)
            setCenter(Int2(width / 2, height / 2))
            apply(mask, mask)
            destroy()
        }

        ColorGradeKernel(renderScript).apply {
            setLift(Float4(1f, 1f, 1f, 0f))
            setGamma(Float4(0f, 0f, 0f, 1f))
            setGain(Float4(1f, 1f, 1f, 0.25f))
            apply(mask, mask)
            destroy()
        }

        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation, width, height, .024f)

        val orig = Allocation.createTyped(renderScript, inAllocation.type)
        val blend = ScriptIntrinsicBlend.create(renderScript, inAllocation.element)
        // orig is a scratch buffer with the input's type. The source-mode blend copies the blurred
        // image into it so the border pass can use it as its overlay.
        blend.forEachSrc(outAllocation, orig)

        BorderEffect(renderScript).apply {
            setMask(mask)
            setOverlay(orig)
            apply(inAllocation, orig)
            destroy()
        }

        AlphaBlendFilter(renderScript).apply {
            apply(inAllocation, orig)
            destroy()
        }

        // kept alive and used again at the end
        val exposure = ExposureKernel(renderScript).apply {
            // Exposure 0.15 maps orig into outAllocation. This object must stay undestroyed until
            // the last step.
            setExposure(.15f)
            apply(orig, outAllocation)
        }

        // blend
        blend.forEachSrc(outAllocation, orig)
        // The copy just above refreshes orig with the exposed image for the ColorTintEffect pass.
        // The blend script has no further use after that copy.
        blend.destroy()

        TintKernel(renderScript).apply {
            apply(mask, outAllocation)
            mask.destroy()
            destroy()
        }

        ColorTintEffect(renderScript).apply {
            apply(orig, outAllocation)
            orig.destroy()
            destroy()
        }

        // apply curves
        val curvesLut = RenderScriptFilters.createCurveLut(renderScript, 1f, curveFull)
        val dlut = ScriptIntrinsic3DLUT.create(renderScript, outAllocation.element)
        dlut.setLUT(curvesLut)
        // The curve cube writes into inAllocation, not outAllocation, so every later matrix and
        // curve step works in place on the former input buffer.
        dlut.forEach(outAllocation, inAllocation)
        curvesLut.destroy()
        dlut.destroy()

        // color matrix
        RenderScriptFilters.createWeightedColorMatrix(renderScript, .06f, .06f, .86f, -0.07f).apply {
            forEach(inAllocation, inAllocation)
            destroy()
        }

        // curves
        val curvesLow = RenderScriptFilters.createCurveLut(renderScript, 1f, Spline(), curveLow, curveHigh, curveMid)
        val dlow = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        dlow.setLUT(curvesLow)
        dlow.forEach(inAllocation, inAllocation)
        curvesLow.destroy()
        dlow.destroy()

        // curves
        val curvesLift = RenderScriptFilters.createCurveLut(renderScript, 1f, curveLift)
        val dlift = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        dlift.setLUT(curvesLift)
        dlift.forEach(inAllocation, inAllocation)
        curvesLift.destroy()
        dlift.destroy()

        // apply grain
        applyGrain(renderScript, outAllocation, width, height)

        // Grain went onto outAllocation just before. The kept exposure kernel now runs at 1 from
        // inAllocation into outAllocation and is finally destroyed.
        exposure.apply {
            setExposure(1f)
            apply(inAllocation, outAllocation)
            destroy()
        }
    }

    fun copyTyped() =
        OldSkoolFilter().apply { copyFrom(this@OldSkoolFilter) }

    companion object {
        /**
         * Control points are input-to-output pairs on a 0 to 255 scale. curveFull raises 24 to 45
         * and pins both ends.
         */
        private val curveFull = Spline(0f to 0f, 24f to 45f, 255f to 255f)
        private val curveLow = Spline(0f to 12f, 255f to 255f)
        private val curveHigh = Spline(0f to 0f, 255f to 250f)
        private val curveMid = Spline(0f to 0f, 255f to 225f)
        /**
         * curveLift sets black to 16 and pulls white down to 230, with 38 to 50 and 188 to 192
         * shaping the middle.
         */
        private val curveLift = Spline(0f to 16f, 38f to 50f, 188f to 192f, 255f to 230f)

        /**
         * Grain strength is fixed at 0.1. Because the function is in the companion, it needs no
         * OldSkoolFilter instance.
         */
        fun applyGrain(renderScript: RenderScript, outAllocation: Allocation, width: Int, height: Int) {
            GrainRenderer.applyGrain(renderScript, outAllocation, width, height, .1f)
        }
    }
}
