/*
 * Lists the inputs the editor accepts: a photo path, a crop box, recipe steps, slider changes and
 * completions, undo, redo and wrapped UI events.
 */
package com.cyvedor.pictapgo.crop

import com.cyvedor.pictapgo.data.transform.Box
import com.cyvedor.pictapgo.recipe.RecipeItem

sealed class EditEvent {
    data class NewImage(val photoPath: String) : EditEvent()
    data class UpdateCrop(val newCrop: Box) : EditEvent()
    data class AddStep(val newStep: RecipeItem) : EditEvent()
    /**
     * Uses the fully qualified name because the wrapped UI type shares this sealed class's simple
     * name.
     */
    data class ShowAdjustment(val event: com.cyvedor.pictapgo.ui.tap.edit.EditEvent.SelectAdjustment) : EditEvent()
    /**
     * SliderChanged and SliderChangeCompleted carry identical fields; only the subclass tells an
     * ongoing change from a completed one.
     */
    data class SliderChanged(val type: Int, val amount: Int) : EditEvent()
    data class SliderChangeCompleted(val type: Int, val amount: Int) : EditEvent()
    data class ChangeUi(val event: com.cyvedor.pictapgo.ui.tap.edit.EditEvent) : EditEvent()
    object Undo : EditEvent()
    object Redo : EditEvent()
}
