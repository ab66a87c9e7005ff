/*
 * StoredRecipe saves a recipe in Realm and converts it to and from RecipeStep. fromRecipe copies
 * the recipe's name as the key, along with its amount and four adjustment values, and stores each
 * step through StoredRecipeStep.fromRecipeStep. toRecipe rebuilds a RecipeStep from those fields.
 */
package com.cyvedor.pictapgo.data

import com.cyvedor.pictapgo.recipe.RecipeStep
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class StoredRecipe : RealmObject() {
  /**
   * fromRecipe overwrites this random key, so it only lasts for records created directly.
   */
  @PrimaryKey var key: String = "recipe." + UUID.randomUUID()
  var amount: Float = 1.0f
  var adjustmentLight: Float = 0f
  var adjustmentContrast: Float = 0f
  var adjustmentColor: Float = 0f
  var adjustmentWarmth: Float = 0f
  var name: String = ""
  var steps: RealmList<StoredRecipeStep> = RealmList()

  fun toRecipe(): RecipeStep {
    val mappedSteps = steps
        .map { it.toRecipeStep() }
        .filterNotNull()
        .toCollection(ArrayList())
    return RecipeStep(key, name, mappedSteps).apply {
      amount = this@StoredRecipe.amount
      light = this@StoredRecipe.adjustmentLight
      contrast = this@StoredRecipe.adjustmentContrast
      color = this@StoredRecipe.adjustmentColor
      warmth = this@StoredRecipe.adjustmentWarmth
    }
  }

  companion object {
    fun fromRecipe(recipe: RecipeStep, name: String): StoredRecipe {
      return StoredRecipe().also {
        // Because the key is the recipe's name, two recipes with the same name share one primary
        // key.
        it.key = recipe.getName()
        it.name = name
        it.amount = recipe.amount
        it.adjustmentLight = recipe.light
        it.adjustmentContrast = recipe.contrast
        it.adjustmentColor = recipe.color
        it.adjustmentWarmth = recipe.warmth
        if (recipe.steps.isNotEmpty()) {
          it.steps.addAll(recipe.steps.map {
            StoredRecipeStep.fromRecipeStep(it)
          })
        }
      }
    }
  }
}
