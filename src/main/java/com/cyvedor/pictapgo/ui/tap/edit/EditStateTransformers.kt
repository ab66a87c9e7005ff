/*
 * Converts a stream of ProcessState results into EditState values, one output for each input. The
 * solid-background preference is read again for each result, so a changed preference appears with
 * the next state. ImageProcessed and ShowAdjustment both become Adjustments, while
 * AdjustmentUpdated becomes AdjustmentPreview with the same fields. ShowAdjustment takes its type
 * from its wrapped event rather than from itself. Any result type without a branch throws, which
 * ends the stream with onError.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import com.cyvedor.pictapgo.crop.ProcessState
import com.cyvedor.pictapgo.util.OnboardingPrefs as AppPreferences
import io.reactivex.ObservableTransformer

// Maps processing results to the states rendered by the edit screen.
val transformer = ObservableTransformer<ProcessState, EditState> { results ->
    results.map { result ->
        when (result) {
            // Ready is matched by equality rather than with is, because it is a single object
            // value, and it carries no data to copy into Idle.
            ProcessState.Ready -> EditState.Idle
            is ProcessState.ImageProcessed -> EditState.Adjustments(
                AppPreferences.isSolidBackground(),
                result.type, result.amount, result.max, result.hasUndo, result.hasRedo
            )
            is ProcessState.AdjustmentUpdated -> EditState.AdjustmentPreview(
                    AppPreferences.isSolidBackground(),
                    result.type, result.amount, result.max, result.hasUndo, result.hasRedo
            )
            is ProcessState.ShowAdjustment -> EditState.Adjustments(
                    AppPreferences.isSolidBackground(),
                    result.event.type, result.amount, result.max, result.hasUndo, result.hasRedo
            )
            is ProcessState.ChangeUi -> {
                // Only filter and style selections become states here. Any other ChangeUi event
                // throws, and an exception inside map ends the stream with onError.
                when (val event = result.event) {
                    is EditEvent.SelectFilters -> EditState.Filters(
                        AppPreferences.isSolidBackground(),
                        event.type
                    )
                    is EditEvent.SelectMyStyle -> EditState.MyStyle(
                        AppPreferences.isSolidBackground(),
                        event.type
                    )
                    else -> {
                        throw IllegalArgumentException("Unhandled result event '$event")
                    }
                }
            }
            else -> throw IllegalArgumentException("Unhandled result")
        }
    }
}
