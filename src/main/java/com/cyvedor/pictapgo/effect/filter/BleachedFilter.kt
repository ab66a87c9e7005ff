/*
 * Builds a bleached look from a bundled 3D lookup table followed by blur, brightness and gamma
 * passes. The LUT rewrites the input in place, and every later pass reads that graded input and
 * writes the output allocation. The scripts and the LUT allocation are destroyed inside the call.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.scripts.GammaKernel
import com.cyvedor.pictapgo.scripts.ScriptBrightness

//Filter for bleached effect
class BleachedFilter : Filter(
        "filter.bleached",
        R.string.filter_bleached,
        Filter.Category.COLOR) {

    /**
     * The value is reported as the filter version through getVersion, and nothing else here reads
     * it.
     */
    private val cubeSize = 3

    override fun getVersion() = cubeSize

    override fun applyScript(renderScript: RenderScript,
                             inAllocation: Allocation,
                             outAllocation: Allocation,
                             width: Int,
                             height: Int) {
        val lut = RenderScriptFilters.loadLutFromPng(
                renderScript, R.drawable.cube_bleached)
        val lutScript =
                ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)

        lutScript.apply {
            setLUT(lut)
            forEach(inAllocation, inAllocation)
            // The LUT allocation is released only after forEach has run with it.
            lut.destroy()
            destroy()
        }


        // The blur amount is passed as a fraction: 8 / 100 = 0.08.
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation,
                width, height, 8f / 100f)

        ScriptBrightness(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }

        GammaKernel(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
    }

    override fun copy(): BleachedFilter {
        val copy = BleachedFilter()
        copy.copyFrom(this)
        return copy
    }
}
