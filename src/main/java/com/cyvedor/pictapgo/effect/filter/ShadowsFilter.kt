/*
 * Runs the highlights script over the whole image at a fixed amount, reading the input allocation
 * and writing the output allocation.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.scripts.ScriptHighlights
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category

class ShadowsFilter : Filter("filter.shadows", R.string.filter_shadows, Category.BASIC) {
    override fun applyScript(
        rs: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int,
        height: Int
    ) {
        // A new script is built for each call and destroyed once applied, so nothing is held
        // between calls.
        ScriptHighlights(rs).let { intrinsic ->
            intrinsic.setAmount(0.9999f)
            intrinsic.apply(inAllocation, outAllocation)
            intrinsic.destroy()
        }
    }

    override fun copy(): ShadowsFilter {
        val filter = ShadowsFilter()
        filter.copyFrom(this)
        return filter
    }
}
