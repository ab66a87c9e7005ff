/*
 * Models the save-recipe screen's state, whose only case carries a loaded recipe step.
 */
package com.cyvedor.pictapgo.ui.go.saverecipe

import com.cyvedor.pictapgo.recipe.RecipeStep

sealed class SaveRecipeState {
    data class Loaded(val recipe: RecipeStep) : SaveRecipeState()
}
