/*
 * Defines a color filter that builds its result in outAllocation. It runs a wide blur, a curveLow
 * LUT, ColorGradeKernel, a second blur on the output itself, LightsOnKernel at 0.6 and a final
 * per-channel LUT. inAllocation is passed only to the first blur and to LightsOnKernel.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.Float4
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.Filter.Category
import com.cyvedor.pictapgo.recipe.RenderScriptFilters
import com.cyvedor.pictapgo.recipe.Spline
import com.cyvedor.pictapgo.scripts.LightsOnKernel
import com.cyvedor.pictapgo.scripts.ColorGradeKernel

class FlareUpFilter : Filter("filter.flare_up", R.string.filter_flare_up, Category.COLOR) {
    override fun getVersion(): Int = 3

    companion object {
        /**
         * All three splines end at (0,0) and (255,255) and differ only in one middle point:
         * curveLow lifts 91 to 161, curveMid lifts 131 to 162 and curveHigh lowers 131 to 94.
         */
        internal val curveLow = Spline(0f to 0f, 91f to 161f, 255f to 255f)
        internal val curveMid = Spline(0f to 0f, 131f to 162f, 255f to 255f)
        internal val curveHigh = Spline(0f to 0f, 131f to 94f, 255f to 255f)
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        RenderScriptFilters.applyBlur(renderScript, inAllocation, outAllocation, width, height, 0.7f)

        var lut = RenderScriptFilters.createCurveLut(renderScript, 1.0f, curveLow)
        var curveScript = ScriptIntrinsic3DLUT.create(renderScript, outAllocation.element)
        curveScript.setLUT(lut)
        curveScript.forEach(outAllocation, outAllocation)
        lut.destroy()
        curveScript.destroy()

        val gradeKernel = ColorGradeKernel(renderScript)
        gradeKernel.setColor(Float4(1f, 1f, 1f, 128 / 255f))
        gradeKernel.setColor(Float4(1f, 1f, 1f, 251 / 255f))
        gradeKernel.apply(outAllocation, outAllocation)
        gradeKernel.destroy()

        // This blur uses outAllocation as both source and destination, so it softens the graded
        // result rather than the original image.
        RenderScriptFilters.applyBlur(renderScript, outAllocation, outAllocation, width, height, 0.264f)

        val lightsOnScript = LightsOnKernel(renderScript)
        lightsOnScript.setAmount(0.6f)
        lightsOnScript.apply(inAllocation, outAllocation)
        lightsOnScript.destroy()

        // Only the red and blue splines are named, so red follows curveMid and blue follows
        // curveHigh, while green gets createCurveLut's default.
        lut = RenderScriptFilters.createCurveLut(renderScript, 1.0f, rSpline = curveMid, bSpline = curveHigh)
        curveScript = ScriptIntrinsic3DLUT.create(renderScript, outAllocation.element)
        curveScript.setLUT(lut)
        curveScript.forEach(outAllocation, outAllocation)
        lut.destroy()
        curveScript.destroy()
    }

    override fun copy(): FlareUpFilter {
        val copy = FlareUpFilter()
        copy.copyFrom(this)
        return copy
    }
}
