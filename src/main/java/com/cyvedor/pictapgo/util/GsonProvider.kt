/*
 * Builds a Gson that handles only @Expose fields and reads RecipeItem types through
 * FilterAdapterFactory.
 */
package com.cyvedor.pictapgo.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
  fun createGson(): Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(FilterAdapterFactory())
      .create()
}
