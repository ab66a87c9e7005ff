/*
 * Defines a black-and-white filter that first recolors the input in place with a 3D LUT loaded
 * from the cube_detroit drawable. It then blurs into the output and runs ScriptBrightness and
 * GammaKernel over the in/out pair.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.scripts.GammaKernel
import com.cyvedor.pictapgo.scripts.ScriptBrightness

class DetroitFilter : Filter("filter.detroit", R.string.filter_detroit, Category.BW) {
    override fun getVersion(): Int = 3

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        val lut = RenderScriptFilters.loadLutFromPng(renderScript, R.drawable.cube_detroit)
        val detroitLutScript = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        detroitLutScript.setLUT(lut)
        // The LUT writes back into inAllocation, so the blur and the later kernels read the
        // LUT-mapped pixels, not the original ones, and the caller's input buffer is changed.
        detroitLutScript.forEach(inAllocation, inAllocation)
        lut.destroy()
        detroitLutScript.destroy()

        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation, width, height, .0235f)

        val brightnessScript = ScriptBrightness(renderScript)
        brightnessScript.apply(inAllocation, outAllocation)
        brightnessScript.destroy()

        val gammaScript = GammaKernel(renderScript)
        gammaScript.apply(inAllocation, outAllocation)
        gammaScript.destroy()
    }

    override fun copy(): DetroitFilter {
        val copy = DetroitFilter()
        copy.copyFrom(this)
        return copy
    }
}
