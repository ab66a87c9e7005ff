/*
 * Extends LutFilter as a lookup filter that reports itself reversible and overrides every copy
 * path, copyLutFilter included, so copies stay ToggledLutFilter.
 */
package com.cyvedor.pictapgo.effect.filter

import com.cyvedor.pictapgo.recipe.Filter
import com.cyvedor.pictapgo.recipe.RecipeItem

class ToggledLutFilter(
        key: String,
        nameResId: Int,
        type: Filter.Category,
        lutResId: Int) :
        LutFilter(key, nameResId, type, lutResId) {

    override fun isReversible(): Boolean = true

    override fun copyFilter(): Filter {
        return copyTyped()
    }

    override fun copy(): RecipeItem {
        return copyTyped()
    }

    override fun copyLutFilter(): LutFilter {
        return copyTyped()
    }

    /**
     * Rebuilds from the same fields, then copyFrom carries over the remaining state.
     */
    fun copyTyped() =
        ToggledLutFilter(getName(), nameResId, category, lutResId).apply { copyFrom(this@ToggledLutFilter) }
}
