/*
 * Robolectric tests of the settings section. Each clear or delete item asks for confirmation and
 * then empties only its own store. Reset help and Reset everything bring back the onboarding, the
 * solid-background switch removes the background images from the editor, Crop and Go, and the help
 * and about pages load. Each test starts on a prepared device with the MediaStore provider
 * installed and storage granted. Test data is stored directly through the editor's adjustments,
 * Realm and the recipe store, and counts() reports the four store sizes in a fixed order:
 * favorites, history, most used, recipes.
 */
package com.cyvedor.pictapgo.ui.misc

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.awaitEquals
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.data.HistoryEntry
import com.cyvedor.pictapgo.data.UsageEntry
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.misc.help.HelpView
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.util.OnboardingPrefs
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The settings section as opened from Home's settings icon and the editor's help. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * A getter, so every access reads the editor Screens holds at that moment.
     */
    private val adjustments get() = Screens.editor.adjustments

    @Before
    fun device() {
        AppDriver.prepareDevice()
        MediaStoreProvider.install()
        Screens.grantStorage()
    }

    /**
     * Idles after launch so the first screen and any dialog are settled before the test looks.
     */
    private fun start(intent: Intent = AppDriver.launcherIntent()) = AppDriver.launch(MainActivity::class.java, intent).also { AppDriver.idle() }

    /** Taps a settings item; returns the texts of the dialog it opens after answering it. */
    private fun answer(main: MainActivity, item: Int, yes: Boolean): List<String> {
        tap(main, item)
        // The texts are read before the button is pressed, because pressing closes the dialog.
        return Screens.dialogTexts(main).also { Screens.press(main, if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE) }
    }

    /** One of each: a favorite, a history entry, a most-used entry and a saved recipe. */
    private fun storeOneOfEach() {
        // One filter key is used for the favorite, the history entry and the usage entry.
        val key = FilterRegistry.filters.first().getName()
        adjustments.addFavorite(key)
        // The history and usage entries are written in one Realm transaction.
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.copyToRealmOrUpdate(HistoryEntry().also { it.key = key })
            realm.copyToRealmOrUpdate(UsageEntry().also { it.key = key; it.magicWeight = 1f })
        }
        PicTapGoApp.instance.recipeStore.saveRecipe(RecipeStep(recipeName = "Mine"), "Mine")
    }

    /**
     * The order matters to the assertions: favorites, history, most used, recipes.
     */
    private fun counts() = listOf(adjustments.getFavoriteSteps().size, adjustments.getHistory().size,
            adjustments.getMostUsed().size, RecipeRepository.getRecipes().size)

    @Test
    fun eachClearAsksFirstThenEmptiesOnlyItsOwnList() {
        storeOneOfEach()
        val main = start()
        tap(main, R.id.home_settings)

        assertEquals(listOf("Clear favorites", "Are you sure? This cannot be undone.", "Cancel", "Yes"),
                answer(main, R.id.settings_clear_favorites, yes = false))
        // Cancel leaves all four stores at one entry each.
        assertEquals(listOf(1, 1, 1, 1), counts())
        answer(main, R.id.settings_clear_favorites, yes = true)
        // From here on, each Yes takes exactly one position to zero and leaves the rest unchanged.
        assertEquals(listOf(0, 1, 1, 1), counts())
        assertEquals("Clear history", answer(main, R.id.settings_clear_history, yes = true)[0])
        assertEquals(listOf(0, 0, 1, 1), counts())
        assertEquals("Clear most used", answer(main, R.id.settings_clear_most_used, yes = true)[0])
        assertEquals(listOf(0, 0, 0, 1), counts())
        assertEquals("Delete all recipes", answer(main, R.id.settings_delete_all_recipes, yes = true)[0])
        assertEquals(listOf(0, 0, 0, 0), counts())
    }

    @Test
    fun resetHelpShowsTheWelcomeDialogAgainOnTheNextStart() {
        val first = start()
        // Dismissing the first start's welcome dialog with Yes stops it from showing on later
        // starts, as the next assert checks.
        Screens.press(first, DialogInterface.BUTTON_POSITIVE)
        assertNull(AppDriver.showingDialog(start()))

        val main = start()
        tap(main, R.id.home_settings)
        assertEquals("Reset help messages", answer(main, R.id.settings_reset_help, yes = true)[0])
        // The start after the reset shows the welcome dialog again, and its first text is the
        // welcome title.
        val welcome = AppDriver.showingDialog(start())
        assertNotNull(welcome)
        assertEquals(main.getString(R.string.welcome_title), AppDriver.visibleTexts(welcome!!.window!!.decorView)[0])
    }

    @Test
    fun resetEverythingEmptiesEveryListAndTheHelpFlags() {
        storeOneOfEach()
        // Sets one onboarding flag so the reset has something to clear.
        OnboardingPrefs.setBoolean(OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_CROP.name, true)
        val main = start()
        tap(main, R.id.home_settings)
        assertEquals("Reset everything", answer(main, R.id.settings_reset_everything, yes = true)[0])
        assertEquals(listOf(0, 0, 0, 0), counts())
        assertTrue(OnboardingPrefs.OnboardingKey.values().none { OnboardingPrefs.isOnboardingShown(it) })
    }

    @Test
    fun solidBackgroundEmptiesTheEditorCropAndGoBackgrounds() {
        // A 64x48 red JPEG in the cache directory, sent to the app as its launch intent.
        val photo = AppDriver.writePhoto(File(PicTapGoApp.instance.cacheDir, "background.jpg"), 64, 48, Color.RED)
        val main = start(AppDriver.sendIntent(photo, "image/jpeg"))
        // Returns null when the view has no drawable.
        val background = { id: Int -> (main.findViewById<ImageView>(id).drawable as BitmapDrawable?)?.bitmap }
        // Waits for a two-controller stack and for the editor's background to be drawn.
        AppDriver.idleUntil { main.router!!.backstackSize == 2 && background(R.id.edit_background_image) != null }

        // The ids are tapped in sequence: editor help, the settings tab, then the switch.
        tap(main, R.id.edit_help, R.id.settings_section_nav_settings, R.id.settings_background_switch)
        assertTrue(OnboardingPrefs.isSolidBackground())
        tap(main, R.id.settings_section_back)
        // The editor drops its background only after the section closes, so the test polls.
        awaitEquals(null) { background(R.id.edit_background_image) }

        tap(main, R.id.edit_crop)
        AppDriver.idleUntil { main.findViewById<View>(R.id.crop_controls_crop_slider_layout)?.isShown == true }
        assertNull(background(R.id.crop_background_image))
        main.onBackPressed()
        // Go is reached from the editor after backing out of Crop; its background is also empty.
        Screens.go(main)
        assertNull(background(R.id.go_background_image))
    }

    @Test
    fun helpAndAboutShowTheirPagesAndBackClosesTheSectionOverHome() {
        val main = start()
        tap(main, R.id.home_settings)
        assertNotNull(main.findViewById<View>(R.id.settings_background_switch))

        tap(main, R.id.settings_section_nav_help)
        val help = main.findViewById<HelpView>(R.id.help_web_view)
        assertEquals("file:///android_asset/index.html", shadowOf(help).lastLoadedUrl)
        // The help index links on to the basics page.
        assertTrue(main.assets.open("index.html").bufferedReader().readText().contains("basics.html"))

        tap(main, R.id.settings_section_nav_about)
        assertTrue(main.findViewById<TextView>(R.id.about_text).text.startsWith("PicTapGo\nVersion 1.0.4-b152"))

        main.onBackPressed()
        AppDriver.runFor(500)
        // A single Back closes the whole section, leaving Home as the only controller.
        assertEquals(listOf(HomeController::class), main.router!!.backstack.map { it.controller()::class })
    }
}
