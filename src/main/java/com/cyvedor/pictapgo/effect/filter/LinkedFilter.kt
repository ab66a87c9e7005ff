/*
 * Marks a LUT-based filter as GPU-only and gives it a copy that keeps its subclass, rebuilding it
 * from its name, name resource, category and LUT resource before copyFrom brings over the rest.
 */
package com.cyvedor.pictapgo.effect.filter

import android.support.annotation.StringRes
import com.cyvedor.pictapgo.recipe.Filter.Category

class LinkedFilter(
    key:String,
    @StringRes nameResId: Int,
    category: Category,
    lutResId: Int
) : LutFilter(key, nameResId, category, lutResId) {
    override fun isGpuOnly() = true

    override fun copyLutFilter() = copy()

    override fun copy(): LinkedFilter {
        val filter = LinkedFilter(getName(), nameResId, category, lutResId)
        filter.copyFrom(this)
        return filter
    }
}
