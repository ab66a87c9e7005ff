/*
 * Named categories for grouping filters; only the constant names and their order are defined here.
 */
package com.cyvedor.pictapgo.util

enum class FilterCategory {
  FAVORITES, MOST_USED, HISTORY, RECIPES, ALL_FILTERS,
  BASIC_FILTERS, COLOR_FILTERS, BW_FILTERS
}
