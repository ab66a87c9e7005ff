/*
 * Renders MamasTapShoesFilter as a chain of passes: a blur from input to output, then brightness,
 * grain and exposure kernels, then a color cube applied in place on the output. Each script is
 * created for one pass and destroyed right after it. getVersion reports 3.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.scripts.ExposureKernel
import com.cyvedor.pictapgo.scripts.ScriptBrightness
import com.cyvedor.pictapgo.scripts.GrainEffect

class MamasTapShoesFilter : Filter("filter.mamas_tap_shoes", R.string.filter_mamas_tap_shoes, Category.COLOR) {
    override fun getVersion(): Int = 3

    override fun copyFilter(): Filter {
        return copyTyped()
    }

    override fun copy(): RecipeItem {
        return copyTyped()
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation, width, height, 0.0475f)
        ScriptBrightness(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }

        GrainEffect(renderScript).apply {
            // Grain is set to an amount of 0 and runs in place, reading and writing outAllocation.
            setAmount(0f)
            apply(outAllocation, outAllocation)
            destroy()
        }

        ExposureKernel(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }

        // The cube runs last and in place on outAllocation, so it grades whatever the earlier
        // passes left there. The lookup and the intrinsic are both freed afterwards.
        val lut: Allocation = RenderScriptFilters.loadLutFromPng(renderScript, R.drawable.cube_mamas_tap_shoes)
        val dlut = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        dlut.setLUT(lut)
        dlut.forEach(outAllocation, outAllocation)

        lut.destroy()
        dlut.destroy()
    }

    fun copyTyped() =
        MamasTapShoesFilter().apply { copyFrom(this@MamasTapShoesFilter) }
}
