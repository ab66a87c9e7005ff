package com.cyvedor.pictapgo.ui

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.media.ExifInterface
import android.view.View
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.EditEvent
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.misc.SettingsController
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Files handed to the app by other apps (SEND / VIEW), as MainActivity imports them. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {

    private val dir = File(System.getProperty("java.io.tmpdir"), "import-test").apply { mkdirs() }

    @Before
    fun device() {
        AppDriver.prepareDevice()
        MediaStoreProvider.install()
    }

    private fun grant() = shadowOf(PicTapGoApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** SEND as the system delivers it: the stream in EXTRA_STREAM, mirrored into ClipData. */
    private fun send(file: File, type: String) = Intent(Intent.ACTION_SEND).setType(type)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).also { it.clipData = ClipData.newRawUri("", Uri.fromFile(file)) }

    private fun view(file: File, type: String) = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)

    private fun stack(main: MainActivity) = main.router!!.backstack.map { it.controller()::class }

    private fun snackbar(main: MainActivity): String {
        var text: TextView? = null
        AppDriver.idleUntil { text = main.window.decorView.findViewById(android.support.design.R.id.snackbar_text); text != null }
        return text!!.text.toString()
    }

    private fun storedNames() = RecipeRepository.getRecipes().map { it.recipeName }.toSet()

    /** A recipe file exported by the app itself; the recipe is then deleted from the store. */
    private fun exportedRecipe(name: String): File {
        val recipe = RecipeStep(recipeName = name).apply { steps.add(FilterRegistry.filters.first().copy()) }
        PicTapGoApp.instance.recipeStore.saveRecipe(recipe, name)
        val file = RecipeRepository.getRecipeFile(recipe.getName())!!
        PicTapGoApp.instance.recipeStore.deleteRecipe(recipe.getName())
        return file
    }

    @Test
    fun sharedImageOpensTheEditorOverHomeOnceStorageIsGranted() {
        val photo = AppDriver.writePhoto(File(dir, "shared.jpg"), 64, 48, Color.RED)
        ExifInterface(photo.absolutePath).apply { setAttribute(ExifInterface.TAG_MAKE, "Maker"); saveAttributes() }
        var opened: String? = null
        PicTapGoApp.instance.domainProvider.editDomain.actions.subscribe { if (it is EditEvent.NewImage) opened = it.photoPath }

        val main = AppDriver.launch(MainActivity::class.java, send(photo, "image/jpeg"))
        AppDriver.idleFor(300)
        assertEquals(listOf(HomeController::class), stack(main))
        assertEquals(null, opened)

        AppDriver.answerPermissionRequest(main, true)
        AppDriver.idleUntil { stack(main).size == 2 }
        assertEquals(listOf(HomeController::class, EditController::class), stack(main))
        assertEquals("Maker", ExifInterface(opened!!).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test
    fun recipeFileIsStoredWhetherViewedOrSent() {
        grant()
        val viewed = AppDriver.launch(MainActivity::class.java, view(exportedRecipe("Warm"), "application/pictapgo-recipe"))
        assertEquals("Recipe imported", snackbar(viewed))
        assertEquals(setOf("Warm"), storedNames())

        val sent = AppDriver.launch(MainActivity::class.java, send(exportedRecipe("Cool"), "application/pictapgo-recipe"))
        assertEquals("Recipe imported", snackbar(sent))
        assertEquals(setOf("Warm", "Cool"), storedNames())
        assertEquals(FilterRegistry.filters.first().getName(), RecipeRepository.getRecipes().first { it.recipeName == "Cool" }.steps.last().getName())
    }

    @Test
    fun recipePackStoresEachRecipe() {
        grant()
        val store = PicTapGoApp.instance.recipeStore
        store.saveRecipe(RecipeStep(recipeName = "One"), "One")
        store.saveRecipe(RecipeStep(recipeName = "Two"), "Two")
        val pack = RecipeRepository.exportRecipesZip()!!
        RecipeRepository.getRecipes().map { it.getName() }.forEach { store.deleteRecipe(it) }

        val main = AppDriver.launch(MainActivity::class.java, view(pack, "application/pictapgo-recipe-pack"))
        assertEquals("Recipe pack imported", snackbar(main))
        assertEquals(setOf("One", "Two"), storedNames())
    }

    @Test
    fun unreadableFilesShowTheirMessages() {
        grant()
        val text = File(dir, "notes.ptgr").apply { writeText("hello") }
        assertEquals("This file is not supported.", snackbar(AppDriver.launch(MainActivity::class.java, view(text, "application/pictapgo-recipe"))))
        assertEquals(emptySet<String>(), storedNames())

        val broken = File(dir, "broken.jpg").apply { writeText("not a picture") }
        val main = AppDriver.launch(MainActivity::class.java, send(broken, "image/jpeg"))
        assertEquals("The image could not be imported.", snackbar(main))
        assertEquals(listOf(HomeController::class), stack(main))
    }

    @Test
    fun recreatingTheActivityDoesNotImportAgain() {
        grant()
        val photo = AppDriver.writePhoto(File(dir, "rotated.jpg"), 64, 48, Color.BLUE)
        val activity = Robolectric.buildActivity(MainActivity::class.java, send(photo, "image/jpeg")).setup()
        AppDriver.idleUntil { stack(activity.get()).size == 2 }
        activity.get().findViewById<View>(R.id.edit_help).performClick()
        AppDriver.idle()

        activity.recreate()
        AppDriver.idleFor(1000)
        assertEquals(listOf(HomeController::class, EditController::class, SettingsController::class), stack(activity.get()))
    }
}
