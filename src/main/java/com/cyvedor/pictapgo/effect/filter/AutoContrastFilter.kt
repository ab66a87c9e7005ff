/*
 * Runs four passes in a fixed order. First the input is copied to the output. Then a weighted
 * color matrix and a vignette rewrite the input in place. Finally ColorBalanceEffect reads the
 * modified input and writes the output. Each script is created and destroyed within the call.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlend
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.scripts.ColorBalanceEffect
import com.cyvedor.pictapgo.scripts.VignetteEffect

//filter for auto contrast
class AutoContrastFilter : Filter(
        "filter.auto_contrast",
        R.string.filter_auto_contrast,
        Filter.Category.BASIC) {


    override fun applyScript(renderScript: RenderScript,
                             inAllocation: Allocation,
                             outAllocation: Allocation,
                             width: Int,
                             height: Int) {
        // Src blend mode makes the output an exact copy of the input, so the output holds the
        // untouched image before the input is altered.
        ScriptIntrinsicBlend.create(renderScript, inAllocation.element).apply {
            forEachSrc(inAllocation, outAllocation)
            destroy()
        }

        RenderScriptFilters.createWeightedColorMatrix(renderScript)
                .apply {
                    forEach(inAllocation, inAllocation)
                    destroy()
                }

        val vignette = VignetteEffect(renderScript)
        vignette.apply(inAllocation, inAllocation, width, height)
        vignette.destroy()

        // This pass must run last because it reads the input after the matrix and vignette passes.
        val blend = ColorBalanceEffect(renderScript)
        blend.apply(inAllocation, outAllocation)
        blend.destroy()
    }

    override fun copy(): AutoContrastFilter {
        val copy = AutoContrastFilter()
        copy.copyFrom(this)
        return copy
    }
}
