/*
 * Applies a colour look in two steps: a blur-with-effect pass reads the input and writes the
 * output allocation, then a 3D lookup table loaded from a PNG drawable recolours the output in
 * place.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.RenderScriptFilters

class PierPressureFilter : Filter(
    "filter.pier_pressure",
    R.string.filter_pier_pressure,
    Category.COLOR
) {

    override fun isPreviewable() = true
    override fun getVersion() = 3

    override fun applyScript(
        rs: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int,
        height: Int
    ) {
        RenderScriptFilters.applyBlurWithEffect(
            rs, inAllocation, outAllocation, width, height, 0.07f, 0.14f)
        // The LUT allocation and intrinsic are created on every call and destroyed right after
        // use, so the filter holds no RenderScript objects between renders.
        val inLutAllocation = RenderScriptFilters.loadLutFromPng(rs, R.drawable.cube_pier_pressure)
        val lut = ScriptIntrinsic3DLUT.create(rs, inAllocation.element)
        lut.setLUT(inLutAllocation)
        lut.forEach(outAllocation, outAllocation)
        inLutAllocation.destroy()
        lut.destroy()
    }

    override fun copy(): PierPressureFilter {
        val filter = PierPressureFilter()
        filter.copyFrom(this)
        return filter
    }

}
