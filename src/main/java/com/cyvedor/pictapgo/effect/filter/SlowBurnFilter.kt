/*
 * Applies a radial gradient and a tone curve directly to the output allocation, then runs
 * ColorTintEffect from the input into the output. The first two passes work on whatever the output
 * holds on entry, not on the input. isDefault always returns true because enabled is a fixed
 * value.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.Int2
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.distance
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.Spline
import com.cyvedor.pictapgo.scripts.RadialGradientScript
import com.cyvedor.pictapgo.scripts.ColorTintEffect

//class for sloburn filter
class SlowBurnFilter : Filter(
        "filter.sloburn",
        R.string.filter_sloburn,
        Filter.Category.BASIC) {
    private val enabled = true;

    override fun isDefault() = enabled

    override fun applyScript(renderScript: RenderScript,
                             inAllocation: Allocation,
                             outAllocation: Allocation,
                             width: Int,
                             height: Int) {

        RadialGradientScript(renderScript).apply {
            //add gradient effect
            setRingWidth(0f)
            // Radius is half of distance(width, height). The center uses integer division, so a
            // 1001x700 image gets its center at (500, 350).
            setRadius(distance(width, height) / 2)
            setCenter(Int2(width / 2, height / 2))
            apply(outAllocation, outAllocation)
            destroy()
        }

        // The curve lifts the dark end: level 0 becomes 64, 130 becomes 212, and 255 stays 255.
        // The value 1.1f is passed as the LUT factor.
        val lut = RenderScriptFilters.createCurveLut(renderScript,
                1.1f, curve)

        // The script is created from the output's element because this pass both reads and writes
        // the output allocation.
        val lutScript = ScriptIntrinsic3DLUT
                .create(renderScript, outAllocation.element)

        lutScript.apply {
            setLUT(lut)
            forEach(outAllocation, outAllocation)
            lut.destroy()
            destroy()
        }

        //color tinting
        val colorTintEffect =
                ColorTintEffect(renderScript)
        // This pass runs last and reads the untouched input. It writes into the allocation that
        // the earlier passes have just modified.
        colorTintEffect.apply(inAllocation, outAllocation)
        colorTintEffect.destroy()
    }

    override fun copy(): SlowBurnFilter {
        val copy = SlowBurnFilter()
        copy.copyFrom(this)
        return copy
    }

    companion object {
        private val curve = Spline(
                0f to 64f,
                31f to 96f,
                56f to 113f,
                81f to 155f,
                106f to 188f,
                130f to 212f,
                155f to 230f,
                180f to 240f,
                205f to 247f,
                230f to 252f,
                255f to 255f
        )
    }
}
