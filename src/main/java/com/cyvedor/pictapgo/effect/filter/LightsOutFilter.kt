/*
 * Renders the Lights Out look in the same two passes as LightsOnFilter, but the second pass is
 * ColorTintEffect. copyFilter and copy both go through copyTyped, so copies stay LightsOutFilter.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlend
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.scripts.ColorTintEffect

class LightsOutFilter : Filter("filter.lights_out", R.string.filter_lights_out, Category.BASIC) {
    override fun copyFilter(): Filter {
        return copyTyped()
    }

    override fun copy(): RecipeItem {
        return copyTyped()
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        // Seeds outAllocation with an exact copy of the input before the tint pass reads both
        // allocations. The blend script is released at once because it serves only this copy.
        ScriptIntrinsicBlend.create(renderScript, inAllocation.element).apply {
            forEachSrc(inAllocation, outAllocation)
            destroy()
        }

        ColorTintEffect(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
    }

    fun copyTyped() =
        LightsOutFilter().apply { copyFrom(this@LightsOutFilter) }
}
