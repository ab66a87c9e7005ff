/*
 * StoredRecipeStep saves one recipe step in Realm, together with any nested steps, and converts it
 * to and from RecipeItem. fromRecipeStep walks a step tree recursively and keeps each step's name
 * as its key, plus its amount and adjustment values. toRecipeStep walks the tree back and picks
 * the kind of item from the key's prefix. Unlike StoredRecipe, the key here is not a primary key,
 * so several steps can share one.
 */
package com.cyvedor.pictapgo.data

import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.recipe.AdjustmentStep
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeStep
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class StoredRecipeStep : RealmObject() {
  var key: String = "recipe." + UUID.randomUUID()
  var amount: Float = 1.0f
  var adjustmentLight: Float = 0f
  var adjustmentContrast: Float = 0f
  var adjustmentColor: Float = 0f
  var adjustmentWarmth: Float = 0f
  var name: String = ""
  var steps: RealmList<StoredRecipeStep> = RealmList()

  fun toRecipeStep(): RecipeItem? {
    // The key prefix decides which kind of step is rebuilt
    val recipe = when {
      // The filter is copied before the values below are set on it; an unknown key gives null.
      key.startsWith("filter") -> FilterRegistry.findByKey(key)?.copy()
      // A fresh AdjustmentStep is built, and the stored key is not applied to it.
      key.startsWith("adjustment") -> AdjustmentStep()
      else -> {
        val mappedSteps = steps
            .map { it.toRecipeStep() }
            .filterNotNull()
            .toCollection(ArrayList())
        RecipeStep(key, name, mappedSteps)
      }
    }
    // When the lookup returned null, each assignment is skipped and null is returned.
    recipe?.amount = amount
    recipe?.light = adjustmentLight
    recipe?.contrast = adjustmentContrast
    recipe?.color = adjustmentColor
    recipe?.warmth = adjustmentWarmth
    return recipe
  }

  companion object {
    fun fromRecipeStep(recipeStep: RecipeItem, titleOverrideForUnstable: String? = null): StoredRecipeStep {
      return StoredRecipeStep().also { step ->
        step.key = recipeStep.getName()

        // Adjustment steps are stored without a name
        step.name = if (recipeStep.getName().startsWith("adjustment")) {
          ""
        } else {
          // The title is resolved through the application instance, so that instance must already
          // be set.
          recipeStep.getTitle(PicTapGoApp.instance)
        }
        // A non-null override replaces the name chosen above, even for adjustment steps.
        if (titleOverrideForUnstable != null) {
          step.name = titleOverrideForUnstable
        }
        step.amount = recipeStep.amount
        step.adjustmentLight = recipeStep.light
        step.adjustmentContrast = recipeStep.contrast
        step.adjustmentColor = recipeStep.color
        step.adjustmentWarmth = recipeStep.warmth

        // Only RecipeStep has children to store; every other item keeps an empty list.
        if (recipeStep is RecipeStep) {
          if (recipeStep.steps.isNotEmpty()) {
            step.steps.addAll(recipeStep.steps.map {
              // Children are stored without the override, which applies only at the top level.
              StoredRecipeStep.fromRecipeStep(it)
            })
          }
        }
      }
    }
  }
}
