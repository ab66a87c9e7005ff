/*
 * Declares the states the edit screen renders, and every state except Idle carries the
 * solid-background flag.
 */
package com.cyvedor.pictapgo.ui.tap.edit

sealed class EditState {
    object Idle : EditState()
    data class Adjustments(
        val solidBackground: Boolean,
        val type: Int,
        val amount: Int,
        val max: Int,
        val allowUndo: Boolean,
        val allowRedo: Boolean)
        : EditState()
    /**
     * The timestamp is set when the object is built, so two previews with equal other fields are
     * unequal data classes unless both are built in the same millisecond.
     */
    data class AdjustmentPreview(
        val solidBackground: Boolean,
        val type: Int,
        val amount: Int,
        val max: Int,
        val allowUndo: Boolean,
        val allowRedo: Boolean,
        val timestamp: Long = System.currentTimeMillis()
    )
        : EditState()
    data class Filters(val solidBackground: Boolean, val type: Int) : EditState()
    data class MyStyle(val solidBackground: Boolean, val type: Int) : EditState()
}
