/*
 * Renders the Lights On look: a blend pass copies the input into the output, then LightsOnKernel
 * runs over both allocations. Both copy paths return a new LightsOnFilter built by copyTyped.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlend
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.scripts.LightsOnKernel

class LightsOnFilter : Filter("filter.lights_on", R.string.filter_lights_on, Category.BASIC) {
    override fun copyFilter(): Filter {
        return copyTyped()
    }

    override fun copy(): RecipeItem {
        return copyTyped()
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        // Source-mode blending sets every output pixel to the input pixel, so the kernel starts
        // from the unchanged image. Each script is destroyed right after its pass.
        ScriptIntrinsicBlend.create(renderScript, inAllocation.element).apply {
            forEachSrc(inAllocation, outAllocation)
            destroy()
        }

        LightsOnKernel(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
    }

    fun copyTyped() =
        LightsOnFilter().apply { copyFrom(this@LightsOnFilter) }
}
