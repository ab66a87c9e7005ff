package com.cyvedor.pictapgo.ui.tap.edit

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.choose
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.dialogTexts
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.longPress
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.tap
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.titles
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class RecipeMenuTest {

    /** The editor open on My Style › Recipes, with Warm (Loft at half) and Cold (Mason) saved. */
    private fun openRecipes(): MainActivity {
        val main = EditScreen.open()
        val store = PicTapGoApp.instance.recipeStore
        store.saveRecipe(RecipeStep(steps = arrayListOf(FilterRegistry.findByKey("filter.loft")!!.copy().apply { amount = 0.5f })), "Warm")
        store.saveRecipe(RecipeStep(steps = arrayListOf(FilterRegistry.findByKey("filter.mason")!!.copy())), "Cold")
        tap(main, R.id.folder_bar_section_my_style_layout, R.id.folder_bar_my_style_type_recipes_layout)
        return main
    }

    /** The stream of the one ACTION_SEND the app handed to the chooser, with its type. */
    private fun shared(): Pair<String, Uri> {
        AppDriver.idleFor(300)
        val send = EditScreen.started().single { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(PicTapGoFileProvider::class.java.name, stream.authority)
        return Pair(send.type!!, stream)
    }

    @Test
    fun recipesAreRenamedExportedAloneOrAllTogetherAndDeleted() {
        val main = openRecipes()
        assertEquals(listOf("Warm", "Cold"), titles(main))
        longPress(main, "Warm")
        assertEquals(listOf("Warm", "Rename recipe", "Delete recipe", "Export recipe", "Export all recipes", "Cancel"), dialogTexts(main))
        choose(main, 0)
        EditScreen.dialog(main).window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText("Sunny")
        EditScreen.press(main, BUTTON_POSITIVE)
        assertEquals(listOf("Sunny", "Cold"), titles(main))

        longPress(main, "Sunny")
        choose(main, 2)
        val (type, stream) = shared()
        assertEquals("application/pictapgo-recipe", type)
        val exported = main.contentResolver.openInputStream(stream)!!.use { RecipeRepository.readRecipe(it)!! }
        assertEquals("Sunny", exported.recipeName)
        assertEquals(listOf("filter.loft"), exported.steps.map { it.getName() })
        assertEquals(0.5f, exported.steps.last().amount)

        longPress(main, "Cold")
        choose(main, 3)
        val (packType, pack) = shared()
        assertEquals("application/pictapgo-recipe-pack", packType)
        val names = ZipInputStream(main.contentResolver.openInputStream(pack)).use { zip ->
            generateSequence { zip.nextEntry }.map { RecipeRepository.readRecipe(zip)!!.recipeName }.toList()
        }
        assertEquals(setOf("Sunny", "Cold"), names.toSet())

        longPress(main, "Cold")
        choose(main, 1)
        assertEquals(listOf("Delete Cold", "Do you want to delete this recipe?", "Cancel", "Yes"), dialogTexts(main))
        EditScreen.press(main, BUTTON_POSITIVE)
        assertEquals(listOf("Sunny"), titles(main))
    }

    @Test
    fun exportsThatCannotWriteShowTheExportError() {
        val main = openRecipes()
        // Downloads cannot be made: a file stands in its place.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { deleteRecursively(); writeText("") }
        longPress(main, "Warm")
        choose(main, 2)
        AppDriver.idleFor(300)
        assertEquals(listOf("Export error", "The recipe could not be exported.", "OK"), dialogTexts(main))
        EditScreen.press(main, BUTTON_POSITIVE)
        longPress(main, "Warm")
        choose(main, 3)
        AppDriver.idleFor(300)
        assertEquals(listOf("Export error", "The recipe pack could not be exported.", "OK"), dialogTexts(main))
        assertEquals(emptyList<Intent>(), EditScreen.started().filter { it.action == Intent.ACTION_CHOOSER })
    }
}
