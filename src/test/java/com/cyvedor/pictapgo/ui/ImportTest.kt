/*
 * Robolectric tests of how MainActivity imports images, single recipe files and recipe packs from
 * SEND and VIEW intents. Each test prepares the device, installs MediaStoreProvider and launches
 * the activity with a built intent. It then reads the outcome from the router's back stack, the
 * snackbar text, the editor's NewImage action or the recipes in RecipeRepository. Recipe inputs
 * are made by saving through the app's store and then deleting the stored recipe, so an import
 * shows up as the recipe coming back.
 */
package com.cyvedor.pictapgo.ui

import android.graphics.Color
import android.support.media.ExifInterface
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.crop.EditEvent
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.start.AppDriver.sendIntent
import com.cyvedor.pictapgo.start.AppDriver.snackbarText
import com.cyvedor.pictapgo.start.AppDriver.viewIntent
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Files handed to the app by other apps (SEND / VIEW), as MainActivity imports them. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {

    /**
     * A getter, so each use reads the app's current cache directory.
     */
    private val dir get() = PicTapGoApp.instance.cacheDir

    @Before
    fun device() {
        AppDriver.prepareDevice()
        MediaStoreProvider.install()
    }

    /**
     * Controller classes from root to top, so a test can compare the whole stack at once.
     */
    private fun stack(main: MainActivity) = main.router!!.backstack.map { it.controller()::class }

    /** Whether the app shows its image import in progress (it shows it the moment an import starts). */
    private fun importing(main: MainActivity) = AppDriver.showingDialogs(main).any { main.getString(R.string.importing_image) in AppDriver.visibleTexts(it.window!!.decorView) }

    /**
     * A set, so the order of stored recipes does not matter.
     */
    private fun storedNames() = RecipeRepository.getRecipes().map { it.recipeName }.toSet()

    /** A recipe file exported by the app itself; the recipe is then deleted from the store. */
    private fun exportedRecipe(name: String): File {
        // One registry filter is its only step, so the import can later be checked by that step's
        // name.
        val recipe = RecipeStep(recipeName = name).apply { steps.add(FilterRegistry.filters.first().copy()) }
        PicTapGoApp.instance.recipeStore.saveRecipe(recipe, name)
        val file = RecipeRepository.getRecipeFile(recipe.getName())!!
        // Deleted after the file is fetched; the tests rely on the file still being there to
        // import.
        PicTapGoApp.instance.recipeStore.deleteRecipe(recipe.getName())
        return file
    }

    @Test
    fun sharedImageOpensTheEditorOverHomeOnceStorageIsGranted() {
        val photo = AppDriver.writePhoto(File(dir, "shared.jpg"), 64, 48, Color.RED)
        // The Exif make tag lets the test tell whether the opened path still carries the shared
        // file's metadata.
        ExifInterface(photo.absolutePath).apply { setAttribute(ExifInterface.TAG_MAKE, "Maker"); saveAttributes() }
        var opened: String? = null
        // Records the path of any new image the editor is asked to open; stays null until an
        // import reaches the editor.
        Screens.editor.actions.subscribe { if (it is EditEvent.NewImage) opened = it.photoPath }

        val main = AppDriver.launch(MainActivity::class.java, sendIntent(photo, "image/jpeg"))
        // The app asks for storage and starts no import until it is granted.
        AppDriver.idleUntil { shadowOf(main).lastRequestedPermission != null }
        assertEquals(false, importing(main))
        assertEquals(listOf(HomeController::class), stack(main))
        assertEquals(null, opened)

        AppDriver.answerPermissionRequest(main, true)
        // Two entries mean the editor was pushed over home.
        AppDriver.idleUntil { stack(main).size == 2 }
        assertEquals(listOf(HomeController::class, EditController::class), stack(main))
        // The editor received a file with the original Exif make, so metadata survives the import.
        assertEquals("Maker", ExifInterface(opened!!).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test
    fun recipeFileIsStoredWhetherViewedOrSent() {
        // Storage is granted up front, so the imports run without a permission prompt.
        Screens.grantStorage()
        val viewed = AppDriver.launch(MainActivity::class.java, viewIntent(exportedRecipe("Warm"), "application/pictapgo-recipe"))
        assertEquals("Recipe imported", snackbarText(viewed))
        assertEquals(setOf("Warm"), storedNames())

        val sent = AppDriver.launch(MainActivity::class.java, sendIntent(exportedRecipe("Cool"), "application/pictapgo-recipe"))
        assertEquals("Recipe imported", snackbarText(sent))
        assertEquals(setOf("Warm", "Cool"), storedNames())
        // The Cool recipe's last step is the registry filter written by `exportedRecipe`.
        assertEquals(FilterRegistry.filters.first().getName(), RecipeRepository.getRecipes().first { it.recipeName == "Cool" }.steps.last().getName())
    }

    @Test
    fun recipePackStoresEachRecipe() {
        Screens.grantStorage()
        val store = PicTapGoApp.instance.recipeStore
        store.saveRecipe(RecipeStep(recipeName = "One"), "One")
        store.saveRecipe(RecipeStep(recipeName = "Two"), "Two")
        // Both recipes go into one pack, then every stored recipe is deleted so the import starts
        // from an empty store.
        val pack = RecipeRepository.exportRecipesZip()!!
        RecipeRepository.getRecipes().map { it.getName() }.forEach { store.deleteRecipe(it) }

        val main = AppDriver.launch(MainActivity::class.java, viewIntent(pack, "application/pictapgo-recipe-pack"))
        assertEquals("Recipe pack imported", snackbarText(main))
        assertEquals(setOf("One", "Two"), storedNames())
    }

    @Test
    fun unreadableFilesShowTheirMessages() {
        Screens.grantStorage()
        // Plain text under the recipe extension, which the reader rejects.
        val text = File(dir, "notes.ptgr").apply { writeText("hello") }
        assertEquals("This file is not supported.", snackbarText(AppDriver.launch(MainActivity::class.java, viewIntent(text, "application/pictapgo-recipe"))))
        // A rejected file stores nothing.
        assertEquals(emptySet<String>(), storedNames())

        val broken = File(dir, "broken.jpg").apply { writeText("not a picture") }
        val main = AppDriver.launch(MainActivity::class.java, sendIntent(broken, "image/jpeg"))
        assertEquals("The image could not be imported.", snackbarText(main))
        // A failed image import leaves only home on the stack.
        assertEquals(listOf(HomeController::class), stack(main))
    }
}
