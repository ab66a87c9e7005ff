/*
 * Tests of the recipe file format and the filter registry. One test saves a nested recipe through
 * the app's store, reads the written file back with RecipeRepository and compares both as text via
 * `describe`. It then edits the file to name a key the registry lacks. The other test checks
 * case-insensitive key lookup and that the basic, color and black-and-white lists split the
 * registry between them.
 */
package com.cyvedor.pictapgo.recipe

import com.cyvedor.pictapgo.PicTapGoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipeFormatTest {

    /**
     * The non-null assertion makes a test fail at once if the key is not registered.
     */
    private fun filter(key: String) = FilterRegistry.findByKey(key)!!.copy()

    /** A step, its values and (for a recipe) its name and steps, as one line. */
    private fun describe(step: RecipeItem): String = "${step.getName()} ${step.amount} ${step.light} ${step.contrast} ${step.color} ${step.warmth}" +
            if (step is RecipeStep) " ${step.recipeName} [${step.steps.joinToString { describe(it) }}]" else ""

    @Test
    fun aRecipeFileKeepsNestedStepsAndTheirValuesAndDropsUnknownFilters() {
        val inner = RecipeStep(recipeName = "Inner", steps = arrayListOf(filter("filter.mason").apply { warmth = 0.75f })).apply { color = 0.1f }
        val recipe = RecipeStep(recipeName = "Mix", steps = arrayListOf(AdjustmentStep().apply { light = 0.5f },
                filter("filter.loft").apply { amount = 0.25f; contrast = -0.5f }, inner)).apply { amount = 0.8f }
        PicTapGoApp.instance.recipeStore.saveRecipe(recipe, "Mix")

        val file = RecipeRepository.getRecipeFile(recipe.getName())!!
        // The file name is the recipe's name without its "recipe." prefix, plus the .ptgr
        // extension.
        assertEquals(recipe.getName().removePrefix("recipe.") + ".ptgr", file.name)
        assertEquals(describe(recipe), describe(file.inputStream().use { RecipeRepository.readRecipe(it)!! }))

        // Replacing the inner filter's key in the text makes the reader meet a key the registry
        // lacks.
        val unknown = file.readText().replace("filter.mason", "filter.gone").byteInputStream()
        // The unknown step is dropped, leaving the inner recipe empty, while the rest of the file
        // still reads.
        assertEquals(emptyList<RecipeItem>(), (RecipeRepository.readRecipe(unknown)!!.steps.last() as RecipeStep).steps)
    }

    @Test
    fun theRegistryFindsKeysInAnyCaseAndPutsEachFilterInOneCategory() {
        assertEquals("filter.loft", FilterRegistry.findByKey("FILTER.Loft")?.getName())
        assertNull(FilterRegistry.findByKey("filter.gone"))
        val lists = mapOf(Filter.Category.BASIC to FilterRegistry.getBasicFilters(),
                Filter.Category.COLOR to FilterRegistry.getColorFilters(), Filter.Category.BW to FilterRegistry.getBwFilters())
        // Each list may hold only filters of its own category.
        lists.forEach { (category, filters) -> assertEquals(emptyList<Filter>(), filters.filter { it.category != category }) }
        // The sorted names of all lists together equal the registry's, so each filter is in
        // exactly one list, with none missing or repeated.
        assertEquals(FilterRegistry.filters.map { it.getName() }.sorted(), lists.values.flatten().map { it.getName() }.sorted())
    }
}
