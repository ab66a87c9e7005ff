/*
 * Defines the abstract base for named image filters. Each filter has a string key that Gson
 * serializes, a string resource for its display title, and a category used for grouping. The
 * capability queries inherited from RecipeItem are answered from private flags that nothing here
 * changes, so each returns false unless a subclass overrides it.
 */
package com.cyvedor.pictapgo.recipe

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * key is exposed to Gson under the name "key" and is also what getName returns, so the same string
 * identifies the filter both in serialized output and in lookups.
 */
abstract class Filter(
        @field:Expose
        @field:SerializedName("key")
        private val key: String,
        val nameResId: Int,
        val category: Category
) : RecipeItem() {

    enum class Category {
        BASIC,
        COLOR,
        BW
    }

    override fun isSingleInput(): Boolean {
        return previewable
    }

    override fun isPreviewable(): Boolean {
        return intensityAdjustable
    }

    override fun isAdjustable(): Boolean {
        return colorAdjustable
    }

    override fun isDefault(): Boolean {
        return exposureAdjustable
    }

    override fun isEnabled(): Boolean {
        return sharpenable
    }

    override fun isReversible(): Boolean {
        return blurable
    }

    override fun isGpuOnly(): Boolean {
        return croppable
    }

    override fun getName() = key

    /**
     * Resolves nameResId through the given Context on every call, so the title follows that
     * Context's resources and locale rather than being cached.
     */
    override fun getTitle(context: Context): String =  context.getString(nameResId)

    /**
     * copyFilter casts this result. A subclass whose copy returns a RecipeItem that is not a
     * Filter makes copyFilter throw ClassCastException unless it overrides copyFilter.
     */
    abstract override fun copy(): RecipeItem

    /**
     * A copy typed as a Filter; filters whose copy() is declared wider override it.
     */
    open fun copyFilter(): Filter = copy() as Filter

    // Capability flags; never set in this class, so they all stay false.
    private var previewable = false

    private var intensityAdjustable = false

    private var colorAdjustable = false

    private var exposureAdjustable = false

    private var sharpenable = false

    private var blurable = false

    private var croppable = false
}
