/*
 * Defines a basic filter that chains RenderScript passes over one image: a blur, then the
 * ScriptBrightness and ScriptContrast kernels, then a mask built from the input by a weighted
 * color matrix and a tone-curve LUT, which BorderEffect combines with the current output, and
 * finally AlphaBlendFilter. Each script is created, run and destroyed before the next one starts.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.Spline
import com.cyvedor.pictapgo.scripts.AlphaBlendFilter
import com.cyvedor.pictapgo.scripts.ScriptBrightness
import com.cyvedor.pictapgo.scripts.ScriptContrast
import com.cyvedor.pictapgo.scripts.BorderEffect

class CrispityFilter : Filter("filter.crispity", R.string.filter_crispity, Category.BASIC) {
    override fun getVersion(): Int = 3

    companion object {
        /**
         * Control points (0,255), (128,128) and (255,224) swap the ends, so an input of 0 comes
         * out at 255 and 255 comes out at 224, while 128 stays fixed.
         */
        internal val toneCurve = Spline(0f to 255f, 128f to 128f, 255f to 224f)
    }
    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation, width, height, .059f)

        val brightnessScript = ScriptBrightness(renderScript)
        brightnessScript.apply(inAllocation, outAllocation)
        brightnessScript.destroy()

        val contrastKernel = ScriptContrast(renderScript)
        contrastKernel.apply(inAllocation, outAllocation)
        contrastKernel.destroy()

        // The mask shares the input's Type, so its size and element match and the 3D LUT below can
        // run on it in place.
        val lum = Allocation.createTyped(renderScript, inAllocation.type)
        var matrix = RenderScriptFilters.createWeightedColorMatrix(renderScript)
        matrix.forEach(inAllocation, lum)
        matrix.destroy()
        val curveLut = RenderScriptFilters.createCurveLut(renderScript, 1f, toneCurve)
        val lutScript = ScriptIntrinsic3DLUT.create(renderScript, lum.element)
        lutScript.setLUT(curveLut)
        lutScript.forEach(lum, lum)
        curveLut.destroy()
        lutScript.destroy()

        // BorderEffect takes lum as its mask and the output so far as its overlay; lum is
        // destroyed only after apply has run.
        val effect = BorderEffect(renderScript)
        effect.setMask(lum)
        effect.setOverlay(outAllocation)
        effect.apply(inAllocation, outAllocation)
        lum.destroy()
        effect.destroy()

        val alphaBlenderScript = AlphaBlendFilter(renderScript)
        alphaBlenderScript.apply(inAllocation, outAllocation)
        alphaBlenderScript.destroy()
    }

    override fun copy(): CrispityFilter {
        val copy = CrispityFilter()
        copy.copyFrom(this)
        return copy
    }
}
