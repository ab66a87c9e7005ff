/*
 * Defines an adjustable color filter built on LutFilter, with the cube_fade_to_winter drawable as
 * its LUT.
 */
package com.cyvedor.pictapgo.effect.filter

import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.Filter.Category

class FadeToWinterFilter : LutFilter("filter.fade_to_winter", R.string.filter_fade_to_winter, Category.COLOR, R.drawable.cube_fade_to_winter) {
    override fun isAdjustable(): Boolean = true

    override fun copy(): FadeToWinterFilter {
        val copy = FadeToWinterFilter()
        copy.copyFrom(this)
        return copy
    }
}
