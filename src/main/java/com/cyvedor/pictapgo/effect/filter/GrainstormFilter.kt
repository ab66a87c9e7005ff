/*
 * Defines a basic filter that first adds grain to the output through GrainRenderer with a
 * threshold of 0.15. It then runs ExposureKernel, with no settings changed, over the in/out pair.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.GrainRenderer
import com.cyvedor.pictapgo.scripts.ExposureKernel

class GrainstormFilter : Filter("filter.grainstorm", R.string.filter_grainstorm, Category.BASIC) {
    override fun getVersion(): Int = 3

    companion object {
        /**
         * Because it lives in the companion, it can be called without a filter instance. It writes
         * only to outAllocation and is never given the input.
         */
        fun applyGrain(renderScript: RenderScript, outAllocation: Allocation, width: Int, height: Int) {
            var threshold = 0.15f // TODO: is default good?

            GrainRenderer.applyGrain(renderScript, outAllocation, width, height, threshold)
        }
    }
    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        applyGrain(renderScript, outAllocation, width, height)

        val exposureKernel = ExposureKernel(renderScript)
        exposureKernel.apply(inAllocation, outAllocation)
        exposureKernel.destroy()
    }

    override fun copy(): GrainstormFilter {
        val copy = GrainstormFilter()
        copy.copyFrom(this)
        return copy
    }
}
