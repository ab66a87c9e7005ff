package com.cyvedor.pictapgo.ui.go

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.bluelinelabs.conductor.RouterTransaction
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.go.GoScreens.go
import com.cyvedor.pictapgo.ui.go.GoScreens.jpegSize
import com.cyvedor.pictapgo.ui.go.GoScreens.pickAndEdit
import com.cyvedor.pictapgo.ui.go.GoScreens.shareTitles
import com.cyvedor.pictapgo.ui.go.GoScreens.snackbar
import com.cyvedor.pictapgo.ui.go.GoScreens.tapShareItem
import com.cyvedor.pictapgo.ui.go.saverecipe.SaveRecipeController
import com.cyvedor.pictapgo.ui.go.share.ShareController
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GoTest {

    private lateinit var main: MainActivity
    private val editor get() = PicTapGoApp.instance.domainProvider.editDomain

    @Before
    fun start() {
        GoScreens.fillGallery()
        main = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
    }

    private fun top() = main.router!!.backstack.last().controller()

    @Test
    fun goRendersFullSizeAndSavingPutsAJpegInTheGallery() {
        pickAndEdit(main, 2)
        go(main)
        val shown = (main.findViewById<ImageView>(R.id.go_final_image).drawable as BitmapDrawable).bitmap
        assertEquals(Pair(640, 480), Pair(shown.width, shown.height))
        assertEquals(listOf("Gallery", "Email", "MMS", "Open in"), shareTitles(main))

        tapShareItem(main, R.string.share_gallery)
        assertEquals("Saved to gallery", snackbar(main))
        val saved = main.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                "bucket_display_name = ?", arrayOf("PicTapGo"), null)!!.use { rows -> List(rows.count) { rows.moveToNext(); rows.getString(0) } }
        assertEquals(Pair(640, 480), jpegSize(File(saved.single()).inputStream()))
        val icon = GoScreens.shareItem(main, R.string.share_gallery).findViewById<ImageView>(R.id.share_adapter_item_image)
        assertEquals(R.drawable.ic_share_camera_roll_done_48dp, shadowOf(icon.drawable).createdFromResId)
        val keys = listOf("filter.lights_on", "filter.lights_out")
        assertEquals(keys.toSet(), editor.adjustments.getHistory().map { it.getName() }.toSet())
        assertEquals(keys.toSet(), editor.adjustments.getMostUsed().map { it.getName() }.toSet())
        assertEquals(1, OnboardingPrefs.getCompletedEdits())
    }

    @Test
    fun shareTargetsSendTheOneSavedJpegThroughTheFileProvider() {
        for (app in listOf("com.instagram.android", "com.facebook.katana", "com.twitter.android")) {
            shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = app })
        }
        pickAndEdit(main, 1)
        go(main)
        assertFalse(main.findViewById<View>(R.id.go_save_recipe).isShown)
        assertEquals(listOf("Instagram", "Gallery", "Facebook", "Twitter", "Email", "MMS", "Open in"), shareTitles(main))

        tapShareItem(main, R.string.share_email)
        assertEquals("Unable to send email", snackbar(main))
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(main.packageManager).addActivityIfNotPresent(mail)
        shadowOf(main.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
        val sent = listOf(R.string.share_instagram, R.string.share_facebook, R.string.share_twitter, R.string.share_email,
                R.string.share_mms, R.string.share_open_in).map {
            tapShareItem(main, it)
            AppDriver.nextStartedActivity()!!
        }
        assertEquals(listOf("com.instagram.android", "com.facebook.katana", "com.twitter.android"), sent.take(3).map { it.`package` })
        assertEquals("Edited with PicTapGo", sent[3].getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim('-', ' ', '\n'))
        assertEquals("Edited with PicTapGo", sent[4].getStringExtra("sms_body"))
        assertEquals(Intent.ACTION_CHOOSER, sent[5].action)
        assertEquals("Share image using", sent[5].getCharSequenceExtra(Intent.EXTRA_TITLE))
        val streams = sent.take(5).map { it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!! } +
                sent[5].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(1, streams.toSet().size)
        assertEquals(PicTapGoFileProvider::class.java.name, streams[0].authority)
        assertEquals(Pair(640, 480), jpegSize(main.contentResolver.openInputStream(streams[0])!!))
        assertEquals(1, OnboardingPrefs.getCompletedEdits())
    }

    @Test
    fun tapGoesBackToTheEditorAndPicGoesHome() {
        pickAndEdit(main, 1)
        go(main)
        main.findViewById<View>(R.id.go_tap).performClick()
        AppDriver.idle()
        assertTrue(top() is EditController)
        go(main)
        main.findViewById<View>(R.id.go_pic).performClick()
        AppDriver.idle()
        assertTrue(main.router!!.backstack.single().controller() is HomeController)
    }

    @Test
    fun failedRestoreShowsTheErrorAndGoesHome() {
        AppDriver.answerPermissionRequest(main, true)
        // As the router brings Go back after the process was killed: the new editor holds no photo.
        main.router!!.pushController(RouterTransaction.with(ShareController()))
        AppDriver.idleUntil { snackbar(main) != null }
        assertEquals(main.getString(R.string.error_restoring), snackbar(main))
        assertTrue(main.router!!.backstack.single().controller() is HomeController)
    }

    private fun saveRecipe(name: String) {
        main.findViewById<View>(R.id.go_save_recipe).performClick()
        AppDriver.idle()
        main.findViewById<EditText>(R.id.save_recipe_name).setText(name)
        main.findViewById<View>(R.id.save_recipe_save).performClick()
        AppDriver.idle()
    }

    @Test
    fun savedRecipeShowsItsStepsAndAppearsInMyStyleRecipes() {
        pickAndEdit(main, 2)
        go(main)
        main.findViewById<View>(R.id.go_save_recipe).performClick()
        AppDriver.idleUntil { main.findViewById<RecyclerView>(R.id.save_recipe_recycler_view)?.childCount == 2 }
        assertTrue(top() is SaveRecipeController)
        assertEquals(listOf("Cancel", "Save", "2 steps", "Lights On", "Lights Out"), AppDriver.visibleTexts(main.findViewById<View>(R.id.save_recipe_cancel).rootView).take(5))
        val save = main.findViewById<View>(R.id.save_recipe_save)
        assertFalse(save.isEnabled)
        main.findViewById<EditText>(R.id.save_recipe_name).setText("Warm")
        save.performClick()
        AppDriver.idle()
        assertEquals("Recipe saved", snackbar(main))
        assertTrue(top() is ShareController)
        val recipe = RecipeRepository.getRecipes().single()
        assertEquals("Warm", recipe.recipeName)
        assertEquals(listOf("adjustment", "filter.lights_on", "filter.lights_out"), recipe.steps.map { it.getName() })

        main.findViewById<View>(R.id.go_tap).performClick()
        AppDriver.idle()
        main.findViewById<View>(R.id.folder_bar_section_my_style_layout).performClick()
        main.findViewById<View>(R.id.folder_bar_my_style_type_recipes_layout).performClick()
        AppDriver.idleFor(300)
        assertTrue(AppDriver.visibleTexts(main.findViewById(R.id.edit_recycler_view)).contains("Warm"))
    }

    @Test
    fun secondRecipeFromTheSameEditLeavesTheFirst() {
        pickAndEdit(main, 2)
        go(main)
        saveRecipe("First")
        main.findViewById<View>(R.id.go_tap).performClick()
        GoScreens.tapFilters(main, 2..2)
        go(main)
        saveRecipe("Second")
        val steps = RecipeRepository.getRecipes().associate { it.recipeName to it.steps.size }
        assertEquals(mapOf("First" to 3, "Second" to 4), steps)
    }
}
