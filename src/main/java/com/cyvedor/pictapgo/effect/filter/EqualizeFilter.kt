/*
 * Defines a basic filter that hands the whole image to HistogramEqualizationScript, along with its
 * width and height and the in/out allocations, and destroys the script afterward.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.scripts.HistogramEqualizationScript

class EqualizeFilter : Filter("filter.equalize", R.string.filter_equalize, Category.BASIC) {
    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        val e = HistogramEqualizationScript(renderScript)
        e.equalize(inAllocation, outAllocation, width, height)
        e.destroy()
    }

    /**
     * Returns a fresh instance whose state is filled from this one by copyFrom.
     */
    override fun copy(): EqualizeFilter {
        val copy = EqualizeFilter()
        copy.copyFrom(this)
        return copy
    }
}
