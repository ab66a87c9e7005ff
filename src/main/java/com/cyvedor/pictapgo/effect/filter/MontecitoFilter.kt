/*
 * Renders MontecitoFilter with two color cubes around a blur and a gamma pass. The flare cube maps
 * input to output, the output is blurred in place, gamma runs from input to output, and the main
 * cube finishes in place. Each cube and its intrinsic are destroyed right after their own pass, so
 * only one lookup is held at a time.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.scripts.GammaKernel

class MontecitoFilter : Filter("filter.montecito", R.string.filter_montecito, Category.COLOR) {
    override fun getVersion(): Int = 3

    override fun copyFilter(): Filter {
        return copyTyped()
    }

    override fun copy(): RecipeItem {
        return copyTyped()
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        val lut: Allocation = RenderScriptFilters.loadLutFromPng(renderScript, R.drawable.cube_montecito_flare)
        val dlut = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        dlut.setLUT(lut)
        dlut.forEach(inAllocation, outAllocation)
        lut.destroy()
        dlut.destroy()

        // Blurring outAllocation into itself softens the flare-graded image, not the original
        // input.
        RenderScriptFilters.applyBlur(renderScript, outAllocation, outAllocation, width, height, 0.025f)

        GammaKernel(renderScript).apply {
            // No gamma value is set here, so the kernel runs with whatever default it carries.
            apply(inAllocation, outAllocation)
            destroy()
        }

        val lut_main: Allocation = RenderScriptFilters.loadLutFromPng(renderScript, R.drawable.cube_montecito_main)
        val dlut_main = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        dlut_main.setLUT(lut_main)
        // The main cube works in place on outAllocation as the last step.
        dlut_main.forEach(outAllocation, outAllocation)
        lut_main.destroy()
        dlut_main.destroy()
    }

    fun copyTyped() =
        MontecitoFilter().apply { copyFrom(this@MontecitoFilter) }
}
