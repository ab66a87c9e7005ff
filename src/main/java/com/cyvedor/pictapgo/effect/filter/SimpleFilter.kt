/*
 * A LUT-backed filter defined entirely by its constructor arguments; isEnabled always returns true
 * because active is fixed.
 */
package com.cyvedor.pictapgo.effect.filter

import com.cyvedor.pictapgo.recipe.Filter

class SimpleFilter(
        key: String,
        nameResId: Int,
        type: Filter.Category,
        lutResId: Int
) : LutFilter(key, nameResId, type, lutResId) {
    private val active = true;

    override fun isEnabled() = active

    /**
     * The copy reuses the same resource ids and category before calling copyFrom.
     */
    override fun copy(): SimpleFilter {
        val copy = SimpleFilter(getName(), nameResId, category, lutResId)
        copy.copyFrom(this)
        return copy
    }
}
