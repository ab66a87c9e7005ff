/*
 * Tests the recipe list under My Style. Tapping a recipe adds it as a history step. The long-press
 * menu renames, exports one recipe, exports all recipes as a zip pack, or deletes. Exports fail
 * with an error dialog when Downloads cannot be written. openRecipes saves two recipes straight
 * into the store and opens the list. shared reads the SEND intent behind the chooser that the app
 * starts.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.awaitEquals
import com.cyvedor.pictapgo.Screens.choose
import com.cyvedor.pictapgo.Screens.dialogTexts
import com.cyvedor.pictapgo.Screens.longPress
import com.cyvedor.pictapgo.Screens.titles
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class RecipeMenuTest {

    /** The editor open on My Style › Recipes, with Warm (Loft at half) and Cold (Mason) saved. */
    private fun openRecipes(): MainActivity {
        val main = Screens.edit()
        val store = PicTapGoApp.instance.recipeStore
        // copy() keeps the 0.5 amount off the registry's own filter.
        store.saveRecipe(RecipeStep(steps = arrayListOf(FilterRegistry.findByKey("filter.loft")!!.copy().apply { amount = 0.5f })), "Warm")
        store.saveRecipe(RecipeStep(steps = arrayListOf(FilterRegistry.findByKey("filter.mason")!!.copy())), "Cold")
        Screens.tap(main, R.id.folder_bar_section_my_style_layout, R.id.folder_bar_my_style_type_recipes_layout)
        // The list order follows the save order.
        awaitEquals(listOf("Warm", "Cold")) { titles(main) }
        return main
    }

    /** The stream of the ACTION_SEND the app hands to the chooser, with its type. */
    private fun shared(): Pair<String, Uri> {
        // The app wraps its SEND in a chooser. The inner intent is read from EXTRA_INTENT.
        val send = Screens.awaitStarted(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is served by the app's file provider, whose authority is its class name.
        assertEquals(PicTapGoFileProvider::class.java.name, stream.authority)
        return Pair(send.type!!, stream)
    }

    /** Waits for the dialog that shows this title and returns its texts. */
    private fun awaitDialog(main: MainActivity, title: String): List<String> {
        // The first dialog text is its title, so this waits for the named dialog rather than any
        // dialog.
        AppDriver.idleUntil { AppDriver.showingDialog(main)?.let { dialogTexts(main).firstOrNull() } == title }
        return dialogTexts(main)
    }

    @Test
    fun aTappedRecipeIsAddedToTheHistoryWithItsSteps() {
        val main = openRecipes()
        Screens.item(main, "Warm").performClick()
        // Two steps: the base step plus the recipe.
        AppDriver.idleUntil { Screens.editor.history.steps.size == 2 }
        val applied = Screens.editor.history.steps.last() as RecipeStep
        assertEquals("Warm", applied.recipeName)
        // The recipe step keeps its own filter list, with Loft at 0.5.
        assertEquals(listOf("filter.loft" to 0.5f), applied.steps.map { it.getName() to it.amount })
    }

    @Test
    fun recipesAreRenamedExportedAloneOrAllTogetherAndDeleted() {
        val main = openRecipes()
        longPress(main, "Warm")
        assertEquals(listOf("Warm", "Rename recipe", "Delete recipe", "Export recipe", "Export all recipes", "Cancel"), dialogTexts(main))
        // Menu choices are indexed by the item order above: 0 rename, 1 delete, 2 export, 3 export
        // all.
        choose(main, 0)
        // The rename dialog has exactly one EditText.
        Screens.dialog(main).window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText("Sunny")
        Screens.press(main, BUTTON_POSITIVE)
        awaitEquals(listOf("Sunny", "Cold")) { titles(main) }

        longPress(main, "Sunny")
        choose(main, 2)
        val (type, stream) = shared()
        assertEquals("application/pictapgo-recipe", type)
        // The exported file is parsed back with the app's own reader to check the new name and the
        // Loft amount.
        val exported = main.contentResolver.openInputStream(stream)!!.use { RecipeRepository.readRecipe(it)!! }
        assertEquals("Sunny", exported.recipeName)
        assertEquals(listOf("filter.loft"), exported.steps.map { it.getName() })
        assertEquals(0.5f, exported.steps.last().amount)

        longPress(main, "Cold")
        choose(main, 3)
        val (packType, pack) = shared()
        assertEquals("application/pictapgo-recipe-pack", packType)
        // The pack is a zip with one recipe per entry. The names are compared as a set because
        // entry order is not fixed.
        val names = ZipInputStream(main.contentResolver.openInputStream(pack)).use { zip ->
            generateSequence { zip.nextEntry }.map { RecipeRepository.readRecipe(zip)!!.recipeName }.toList()
        }
        assertEquals(setOf("Sunny", "Cold"), names.toSet())

        longPress(main, "Cold")
        choose(main, 1)
        // Deleting asks for confirmation, and "Yes" is the positive button.
        assertEquals(listOf("Delete Cold", "Do you want to delete this recipe?", "Cancel", "Yes"), dialogTexts(main))
        Screens.press(main, BUTTON_POSITIVE)
        awaitEquals(listOf("Sunny")) { titles(main) }
    }

    @Test
    fun exportsThatCannotWriteShowTheExportError() {
        val main = openRecipes()
        // Downloads cannot be made: a file stands in its place.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { deleteRecursively(); writeText("") }
        longPress(main, "Warm")
        choose(main, 2)
        assertEquals(listOf("Export error", "The recipe could not be exported.", "OK"), awaitDialog(main, "Export error"))
        Screens.press(main, BUTTON_POSITIVE)
        longPress(main, "Warm")
        choose(main, 3)
        assertEquals(listOf("Export error", "The recipe pack could not be exported.", "OK"), awaitDialog(main, "Export error"))
        // A failed export starts no chooser.
        assertEquals(emptyList<Intent>(), Screens.startedActivities().filter { it.action == Intent.ACTION_CHOOSER })
    }
}
