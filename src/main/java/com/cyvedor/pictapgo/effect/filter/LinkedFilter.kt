package com.cyvedor.pictapgo.effect.filter

import android.support.annotation.StringRes
import com.cyvedor.pictapgo.recipe.Filter.Category

class LinkedFilter(
    key:String,
    @StringRes nameResId: Int,
    category: Category,
    lutSize: Int
) : LutFilter(key, nameResId, category, lutSize) {
    override fun isGpuOnly() = true

    override fun copyLutFilter() = copy()

    override fun copy(): LinkedFilter {
        val filter = LinkedFilter(getName(), nameResId, category, lutSize)
        filter.copyFrom(this)
        return filter
    }
}
