/*
 * User actions from the save-recipe screen: cancel, or save a name.
 */
package com.cyvedor.pictapgo.ui.go.saverecipe

sealed class SaveRecipeAction {
    object Cancel : SaveRecipeAction()
    data class Save(val name: String) : SaveRecipeAction()
}
