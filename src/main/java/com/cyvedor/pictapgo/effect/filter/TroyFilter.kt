/*
 * Builds a color grade from a bundled 3D lookup table applied in place to the input, followed by
 * blur, brightness, grain and gamma passes. Blur, brightness and gamma read the graded input and
 * write the output. Grain reads and writes the output itself. Each script is created and destroyed
 * inside the call.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.scripts.GrainEffect
import com.cyvedor.pictapgo.scripts.GammaKernel
import com.cyvedor.pictapgo.scripts.ScriptBrightness

//Troy filter
class TroyFilter : Filter(
        "filter.troy",
        R.string.filter_troy,
        Filter.Category.COLOR) {

    /**
     * The value is exposed only through getVersion.
     */
    private val cubeSize = 3

    override fun getVersion() = cubeSize

    override fun applyScript(renderScript: RenderScript,
                             inAllocation: Allocation,
                             outAllocation: Allocation,
                             width: Int,
                             height: Int) {
        val lut = RenderScriptFilters.loadLutFromPng(
                renderScript, R.drawable.cube_troy)
        val lutScript =
                ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)

        lutScript.apply {
            setLUT(lut)
            forEach(inAllocation, inAllocation)
            // The LUT is released only after forEach has used it.
            lut.destroy()
            destroy()
        }


        // The blur amount is 2.45 / 100 = 0.0245.
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation,
                width, height, 2.45f / 100f)

        ScriptBrightness(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
        // Grain at amount 0.65 runs in place on the output, between the brightness and gamma
        // passes.
        GrainEffect(renderScript).apply {
            setAmount(0.65f)
            apply(outAllocation, outAllocation)
            destroy()
        }

        GammaKernel(renderScript).apply {
            apply(inAllocation, outAllocation)
            destroy()
        }
    }

    override fun copy(): TroyFilter {
        val copy = TroyFilter()
        copy.copyFrom(this)
        return copy
    }
}
