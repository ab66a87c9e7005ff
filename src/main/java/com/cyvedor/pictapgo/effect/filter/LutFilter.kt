/*
 * Provides a filter whose whole effect is one 3D color lookup, with copyFilter and copy both
 * routed into copyLutFilter.
 */
package com.cyvedor.pictapgo.effect.filter

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsic3DLUT
import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.recipe.RenderScriptFilters

/**
 * Maps every pixel through one 3D LUT loaded from lutResId. Subclasses override copyLutFilter so
 * that copies keep their own type.
 */
open class LutFilter(
        key: String,
        nameResId: Int,
        type: Filter.Category,
        val lutResId: Int) :
        Filter(key, nameResId, type) {

    override fun copyFilter(): Filter {
        return copyLutFilter()
    }

    override fun copy(): RecipeItem {
        return copyLutFilter()
    }

    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        // The cube is loaded on every call, and both it and the intrinsic are destroyed before
        // returning, so nothing is cached between renders. The intrinsic is created for the
        // input's element type.
        val lut: Allocation = RenderScriptFilters.loadLutFromPng(renderScript, lutResId)
        val dlut = ScriptIntrinsic3DLUT.create(renderScript, inAllocation.element)
        dlut.setLUT(lut)
        dlut.forEach(inAllocation, outAllocation)

        lut.destroy()
        dlut.destroy()
    }

    /**
     * Builds a plain LutFilter from the same fields, then copyFrom carries over the remaining
     * state.
     */
    open fun copyLutFilter() =
        LutFilter(getName(), nameResId, category, lutResId).apply { copyFrom(this@LutFilter) }
}
