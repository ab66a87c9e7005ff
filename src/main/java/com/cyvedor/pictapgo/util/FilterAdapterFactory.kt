/*
 * Plugs FilterTypeAdapter into Gson for RecipeItem and every subtype of it; any other type gets
 * null, so Gson keeps looking through its other factories.
 */
package com.cyvedor.pictapgo.util

import com.cyvedor.pictapgo.recipe.RecipeItem
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class FilterAdapterFactory : TypeAdapterFactory {
  override fun <T: Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
    if (!RecipeItem::class.java.isAssignableFrom(type.rawType)) {
      return null
    }

    // getDelegateAdapter skips this factory, so the wrapped adapter is the one Gson would
    // otherwise choose, and writing through it does not come back here.
    val filterAdapter = gson.getDelegateAdapter(this, type)
    return FilterTypeAdapter(filterAdapter)
  }
}
