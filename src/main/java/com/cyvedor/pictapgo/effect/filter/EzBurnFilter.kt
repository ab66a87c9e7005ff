/*
 * Defines a basic filter that draws a radial gradient into the output and reshapes it through a
 * curve LUT. It then runs ScriptSharpen with the original input against that result. The gradient
 * is centered on the image, and its radius comes from the image size.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.Int2
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.distance
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.Spline
import com.cyvedor.pictapgo.scripts.ScriptSharpen
import com.cyvedor.pictapgo.scripts.RadialGradientScript

class EzBurnFilter : Filter("filter.ez_burn", R.string.filter_ez_burn, Category.BASIC) {
    companion object {
        /**
         * The points run from (0,96) to (255,255), so an input of 0 comes out at 96. The curve
         * rises steeply at first and flattens near the top, reaching 251 at 141.
         */
        internal val curve = Spline(0f to 96f, 19f to 162f, 39f to 196f, 141f to 251f, 255f to 255f)
    }
    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        val gradientScript = RadialGradientScript(renderScript)
        gradientScript.setRingWidth(0f)
        gradientScript.setRadius(distance(width, height) / 2)
        // The center uses integer halves, so a 401x301 image centers at (200,150).
        gradientScript.setCenter(Int2(width / 2, height / 2))
        gradientScript.apply(outAllocation, outAllocation)
        gradientScript.destroy()

        val lut = RenderScriptFilters.createCurveLut(renderScript, 1.1f, curve)
        val dlut = ScriptIntrinsic3DLUT.create(renderScript, outAllocation.element)
        dlut.setLUT(lut)
        dlut.forEach(outAllocation, outAllocation)
        lut.destroy()
        dlut.destroy()

        val sharpenScript = ScriptSharpen(renderScript)
        sharpenScript.apply(inAllocation, outAllocation)
        sharpenScript.destroy()
    }

    override fun copy(): EzBurnFilter {
        val copy = EzBurnFilter()
        copy.copyFrom(this)
        return copy
    }
}
