/*
 * Defines a basic filter that runs ScriptHighlights once at a fixed amount of 0.7, reading
 * inAllocation and writing outAllocation, and then destroys the script.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.scripts.ScriptHighlights

class HighlightsFilter : Filter("filter.highlights", R.string.filter_highlights, Category.BASIC) {
    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        val script = ScriptHighlights(renderScript)
        script.setAmount(0.7f)
        script.apply(inAllocation, outAllocation)
        script.destroy()
    }

    /**
     * Builds a new HighlightsFilter and fills its state from this one through copyFrom.
     */
    override fun copy(): HighlightsFilter {
        val copy = HighlightsFilter()
        copy.copyFrom(this)
        return copy
    }
}
