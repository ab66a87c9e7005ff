/*
 * Models editing states: ready, idle, slider updates, processed images, an adjustment to show, and
 * forwarded UI events. Most carry the current amount, its max and undo/redo availability.
 */
package com.cyvedor.pictapgo.crop

sealed class ProcessState {
    object Ready : ProcessState()
    object Idle : ProcessState()
    /**
     * AdjustmentUpdated and ImageProcessed hold identical fields; only the subclass separates
     * them, and max sets the scale for amount.
     */
    data class AdjustmentUpdated(
            val type: Int,
            val amount: Int,
            val max: Int,
            val hasUndo: Boolean,
            val hasRedo: Boolean
    ) : ProcessState()

    data class ImageProcessed(
            val type: Int,
            val amount: Int,
            val max: Int,
            val hasUndo: Boolean,
            val hasRedo: Boolean
    ) : ProcessState()

    /**
     * Holds the UI selection event itself instead of an Int type.
     */
    data class ShowAdjustment(
            val event: com.cyvedor.pictapgo.ui.tap.edit.EditEvent.SelectAdjustment,
            val amount: Int,
            val max: Int,
            val hasUndo: Boolean,
            val hasRedo: Boolean
    ) : ProcessState()

    data class ChangeUi(val event: com.cyvedor.pictapgo.ui.tap.edit.EditEvent) : ProcessState()
}
