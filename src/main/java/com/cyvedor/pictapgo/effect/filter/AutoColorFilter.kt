/*
 * Applies a single effect pass: a VignetteEffect reads the input allocation and writes the output,
 * and its script is destroyed right after. copy() builds a fresh instance and lets copyFrom carry
 * over this filter's state.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.scripts.VignetteEffect

//filter for auto color
class AutoColorFilter : Filter(
        "filter.auto_color",
        R.string.filter_auto_color,
        Filter.Category.BASIC) {

    override fun applyScript(renderScript: RenderScript,
                             inAllocation: Allocation,
                             outAllocation: Allocation,
                             width: Int,
                             height: Int) {
        // The script is created per call and destroyed after apply, so none outlives one render.
        val effect = VignetteEffect(renderScript)
        effect.apply(inAllocation, outAllocation, width, height)
        effect.destroy()
    }

    override fun copy(): AutoColorFilter {
        val copy = AutoColorFilter()
        copy.copyFrom(this)
        return copy
    }
}
