/*
 * Builds a colour look from two blur-and-brightness rounds followed by a 3D lookup table. The
 * first round writes into the output allocation. A blend intrinsic then copies that result back
 * over the input. The second round reads the copied result with a larger blur value and a lower
 * brightness amount. Finally the LUT recolours the output in place.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import android.renderscript.ScriptIntrinsicBlend
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.scripts.ScriptBrightness
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.RenderScriptFilters

class Sx70Filter : Filter("filter.sx_70", R.string.filter_sx_70, Category.COLOR) {
    override fun getVersion() = 3

    override fun applyScript(
        rs: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int,
        height: Int
    ) {
        RenderScriptFilters.applyBlur(rs, inAllocation, outAllocation, width, height, 0.0012f)
        // One brightness script serves both rounds; only its amount is reset between them, and it
        // is destroyed after the second.
        ScriptBrightness(rs).let { brightnessIntrinsic ->
            brightnessIntrinsic.setAmount(0.65f)
            brightnessIntrinsic.apply(inAllocation, outAllocation)
            // Copy the intermediate result back into the input for the second pass
            ScriptIntrinsicBlend.create(rs, inAllocation.element).let {
                it.forEachSrc(outAllocation, inAllocation)
                it.destroy()
            }
            RenderScriptFilters.applyBlur(rs, inAllocation, outAllocation, width, height, 0.0055f)
            brightnessIntrinsic.setAmount(0.2f)
            brightnessIntrinsic.apply(inAllocation, outAllocation)
            brightnessIntrinsic.destroy()
        }
        // Like the scripts above, the LUT is loaded and destroyed on every call.
        val inLutAllocation = RenderScriptFilters.loadLutFromPng(rs, R.drawable.cube_sx_70)
        val lut = ScriptIntrinsic3DLUT.create(rs, inAllocation.element)
        lut.setLUT(inLutAllocation)
        lut.forEach(outAllocation, outAllocation)
        inLutAllocation.destroy()
        lut.destroy()
    }

    override fun copy(): Sx70Filter {
        val filter = Sx70Filter()
        filter.copyFrom(this)
        return filter
    }
}
