/*
 * Defines a color filter that applies a light blur with factor .003 and then ExposureKernel at a
 * fixed exposure. It reads inAllocation and writes outAllocation.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.scripts.ExposureKernel

class DreamWorldFilter : Filter("filter.dream_world", R.string.filter_dream_world, Category.COLOR) {
    override fun getVersion(): Int = 3

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation, width, height, .003f)
        val exposure = ExposureKernel(renderScript)
        // The exposure is a constant here, not taken from filter state, so every run of this
        // filter uses the same strength.
        exposure.setExposure(0.7f)
        exposure.apply(inAllocation, outAllocation)
        exposure.destroy()
    }

    override fun copy(): DreamWorldFilter {
        val copy = DreamWorldFilter()
        copy.copyFrom(this)
        return copy
    }
}
