/*
 * Reads recipe items from JSON by hand and leaves writing to Gson's default adapter. read collects
 * the known fields of one JSON object, skips unknown ones, and recurses into the "steps" array for
 * nested items. Once the object is closed, the prefix of the key picks the concrete item: a
 * registry filter copy, a RecipeStep holding the collected children, or an AdjustmentStep. The key
 * and all five numeric fields are required. If any is missing or the key is unrecognised, null is
 * returned, and an enclosing steps list drops that entry.
 */
package com.cyvedor.pictapgo.util

import com.cyvedor.pictapgo.recipe.AdjustmentStep
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class FilterTypeAdapter<T: Any?>(private val delegate: TypeAdapter<T>): TypeAdapter<T>() {
    override fun write(out: JsonWriter?, value: T) = delegate.write(out, value)

    /**
     * The whole object is consumed even when null is returned, so the reader stays positioned on
     * the next array element or closing token.
     */
    override fun read(inReader: JsonReader): T? {
      var id: String? = null
      var name: String? = null
      var amount: Float? = null
      var adjustmentLight: Float? = null
      var adjustmentContrast: Float? = null
      var adjustmentColor: Float? = null
      var adjustmentWarmth: Float? = null
      val recipeSteps = arrayListOf<RecipeItem>()

      inReader.beginObject()
      while (inReader.hasNext()) {
        val nextName = inReader.nextName() ?: continue
        // Numbers are read as Double and narrowed to Float; JsonReader also accepts numeric
        // strings here, but a JSON null makes nextDouble throw.
        when (nextName) {
          "key" -> id = inReader.nextString()
          "name" -> name = inReader.nextString()
          "amount" -> amount = inReader.nextDouble().toFloat()
          "adjustmentLight" -> adjustmentLight = inReader.nextDouble().toFloat()
          "adjustmentContrast" -> adjustmentContrast = inReader.nextDouble().toFloat()
          "adjustmentColor" -> adjustmentColor = inReader.nextDouble().toFloat()
          "adjustmentWarmth" -> adjustmentWarmth = inReader.nextDouble().toFloat()
          "steps" -> {
            inReader.beginArray()
            while (inReader.hasNext()) {
              // Nested steps are read recursively with this same adapter. Entries that do not
              // yield a RecipeItem are dropped.
              val recipeStep = read(inReader) as? RecipeItem
              if (recipeStep != null) {
                recipeSteps.add(recipeStep)
              }
            }
            inReader.endArray()
          }
          else -> inReader.skipValue()
        }
      }
      inReader.endObject()

      // The name is required only for recipe keys; for example, {"key":"adjustment", amount and
      // the four adjustment values} with no name still yields an AdjustmentStep.
      if (id != null && amount != null && adjustmentLight != null && adjustmentContrast != null && adjustmentColor != null && adjustmentWarmth != null) {
        val recipeStep = when {
          id.startsWith("filter.") -> {
            // A filter key the registry does not know gives null, so no item is produced.
            FilterRegistry.findByKey(id)?.copy()
          }
          id.startsWith("recipe.") -> {
            if (name != null) {
              RecipeStep(id, name, recipeSteps)
            } else {
              return null
            }
          }
          id == "adjustment" -> AdjustmentStep()
          else -> null
        }

        if (recipeStep != null) {
          // The same five values are assigned whatever concrete type was built.
          recipeStep.amount = amount
          recipeStep.light = adjustmentLight
          recipeStep.contrast = adjustmentContrast
          recipeStep.color = adjustmentColor
          recipeStep.warmth = adjustmentWarmth
          // as? T gives null rather than throwing if the built item is not a T.
          return recipeStep as? T
        } else {
          return null
        }
      } else {
        return null
      }
    }
}
