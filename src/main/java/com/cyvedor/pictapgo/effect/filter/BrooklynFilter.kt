/*
 * Builds a black-and-white image in stages. It grades the input in place, renders an intermediate
 * result to the output and copies that back to the input. It then composes the final image with a
 * blur, scratches, a border and alpha blending. A mask built from a second curve feeds
 * BorderEffect. The two curves live in the companion object, so all instances share them.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import android.renderscript.ScriptIntrinsicBlend
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.Spline
import com.cyvedor.pictapgo.scripts.BorderEffect
import com.cyvedor.pictapgo.scripts.AlphaBlendFilter
import com.cyvedor.pictapgo.scripts.ExposureKernel
import com.cyvedor.pictapgo.scripts.ScratchEffect
import com.cyvedor.pictapgo.scripts.ScriptBrightness

//class for brooklyn black and white filter
class BrooklynFilter : Filter(
        "filter.brooklyn",
        R.string.filter_brooklyn,
        Filter.Category.BW) {

    override fun applyScript(renderScript: RenderScript,
                             inAllocation: Allocation,
                             outAllocation: Allocation,
                             width: Int,
                             height: Int) {
        //base color setting
        RenderScriptFilters.createWeightedColorMatrix(renderScript,
                0.23f, 0.23f, 0.54f)
                .apply {
                    // The weights 0.23, 0.23 and 0.54 sum to 1.0, and this pass runs in place on
                    // the input.
                    forEach(inAllocation, inAllocation)
                    destroy()
                }

        // Builds a LUT from baseCurve with factor 1.0. For example, input level 45 maps to 37 and
        // 191 maps to 202.
        val base = RenderScriptFilters.createCurveLut(renderScript,
                1.0f, baseCurve)

        ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element).apply {
            setLUT(base)
            forEach(inAllocation, inAllocation)
            base.destroy()
            destroy()
        }

        //blur
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation,
                width, height, 7.1f / 100f)

        //color modification
        ScriptBrightness(renderScript).apply {
            apply(inAllocation, outAllocation) //brightness
            destroy()
        }

        ExposureKernel(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
        //copy the output back into the input
        ScriptIntrinsicBlend.create(renderScript, inAllocation.element).apply {
            // Without this copy, the later mask and blur passes would read the earlier graded
            // input instead of the brightened, exposed result.
            forEachSrc(outAllocation, inAllocation)
            destroy()
        }

        //mask made from the shifted curve
        val mask = Allocation.createTyped(renderScript, inAllocation.type)

        // The mask shares the input's type, so the LUT can write into it directly. shiftCurve maps
        // 114 to 0 and 246 to 255.
        val shift =
                RenderScriptFilters.createCurveLut(renderScript, 1f, shiftCurve)
        ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element).apply {
            setLUT(shift)
            forEach(inAllocation, mask)
            shift.destroy()
            destroy()
        }

        // The mask is blurred in place by 0.275 / 100 = 0.00275 before BorderEffect reads it.
        RenderScriptFilters.applyBlur(renderScript, mask, mask,
                width, height, 0.275f / 100f)

        RenderScriptFilters.applyBlurWithEffect(renderScript, inAllocation, outAllocation,
                width, height, 0.28f / 100f, strength = 0.29f)

        ScratchEffect(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }

        BorderEffect(renderScript).apply {
            setMask(mask)
            setOverlay(outAllocation)
            apply(inAllocation, outAllocation)
            // The mask is destroyed only after apply has used it; freeing it earlier would hand
            // the border pass a released allocation.
            mask.destroy()
            destroy()
        }
        //alpha blending
        AlphaBlendFilter(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
    }

    override fun copy(): BrooklynFilter {
        val copy = BrooklynFilter()
        copy.copyFrom(this)
        return copy
    }

    /**
     * The value is returned by getVersion. It is declared after the methods but is still set at
     * construction like any property.
     */
    private val cubeSize = 3

    override fun getVersion() = cubeSize

    companion object {
        private val baseCurve = Spline(
                0f to 00f,
                45f to 37f,
                126f to 128f,
                191f to 202f,
                231f to 233f,
                255f to 255f)

        private val shiftCurve = Spline(
                114f to 00f,
                124f to 6f,
                144f to 48f,
                209f to 219f,
                246f to 255f)
    }
}
