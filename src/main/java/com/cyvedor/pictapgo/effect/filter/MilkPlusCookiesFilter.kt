/*
 * Renders MilkPlusCookiesFilter, in the BW category, in four steps: it blurs input into output,
 * runs brightness, runs a gamma kernel, and finally grades the output in place through its own
 * color cube. It reports version 3 and answers true to isSingleInput. Copies come from copyTyped.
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
import com.cyvedor.pictapgo.scripts.ScriptBrightness

class MilkPlusCookiesFilter :
        Filter("filter.milk_plus_cookies", R.string.filter_milk_plus_cookies, Category.BW) {
    override fun getVersion(): Int = 3

    override fun isSingleInput(): Boolean = true

    override fun copyFilter(): Filter {
        return copyTyped()
    }

    override fun copy(): RecipeItem {
        return copyTyped()
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation, width, height, 0.08f)
        ScriptBrightness(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
        GammaKernel(renderScript).apply {
            // Gamma is set to 0.75 before the pass. Like the brightness pass before it, the kernel
            // reads inAllocation and writes outAllocation.
            setGamma(0.75f)
            apply(inAllocation, outAllocation)
            destroy()
        }

        val lut: Allocation = RenderScriptFilters.loadLutFromPng(renderScript, R.drawable.cube_milk_plus_cookies)
        val dlut = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        dlut.setLUT(lut)
        // Source and destination are the same allocation, so the cube maps the result of the
        // earlier passes rather than the raw input.
        dlut.forEach(outAllocation, outAllocation)

        lut.destroy()
        dlut.destroy()
    }

    fun copyTyped() =
        MilkPlusCookiesFilter().apply { copyFrom(this@MilkPlusCookiesFilter) }
}
