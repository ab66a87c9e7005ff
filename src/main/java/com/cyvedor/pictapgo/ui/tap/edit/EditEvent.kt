/*
 * Declares the events the edit screen can send. Objects stand for actions that carry no data,
 * while data classes carry an adjustment or category type, a slider value, or a recipe step with
 * where it came from. LongClickProcessing also holds the EditState it was raised from, so the
 * event and state types depend on each other.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import com.cyvedor.pictapgo.util.FilterCategory
import com.cyvedor.pictapgo.recipe.RecipeItem

/**
 * The transformer turns only SelectFilters and SelectMyStyle into states when they arrive wrapped
 * in ProcessState.ChangeUi. Any other event there ends the stream.
 */
sealed class EditEvent {
    object Dismiss: EditEvent()
    object ShowHelp: EditEvent()
    object ShowCrop: EditEvent()
    object ShowShare: EditEvent()
    data class SelectAdjustment(val type: Int): EditEvent()
    data class SelectFilters(val type: Int): EditEvent()
    data class SelectMyStyle(val type: Int): EditEvent()
    /**
     * AdjustmentChanged and AdjustmentChangeStopped have the same fields, so only the class tells
     * an ongoing change from its end.
     */
    data class AdjustmentChanged(val type: Int, val value: Int): EditEvent()
    data class AdjustmentChangeStopped(val type: Int, val value: Int): EditEvent()
    data class ApplyProcessing(val step: RecipeItem, val source: FilterCategory): EditEvent()
    data class LongClickProcessing(val step: RecipeItem, val triggeringState: EditState): EditEvent()
    object UnlockFacebook: EditEvent()
    object UnlockInstagram: EditEvent()
    object UnlockMailingList: EditEvent()
    object UnlockTwitter: EditEvent()
    object Ready: EditEvent()
    object Loading: EditEvent()
    object Retry : EditEvent()
    object Undo: EditEvent()
    object Redo : EditEvent()
    object ShowOriginal : EditEvent()
    object ShowFiltered : EditEvent()
    object ShowPrevious : EditEvent()
}
