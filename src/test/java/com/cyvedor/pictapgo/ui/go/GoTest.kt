/*
 * Robolectric tests of the Go screen. They cover the full-size final image, the share targets,
 * saving to the gallery (including a save that fails and is then retried), the Tap and Pic
 * buttons, a restore with no photo, and saving recipes. Most tests reach Go through editAndGo or
 * through Screens.openEditor, applyFilter and go. They then tap share items and check the snackbar
 * text, the MediaStore rows, the intents the app starts, RecipeRepository and the completed-edit
 * count in OnboardingPrefs.
 */
package com.cyvedor.pictapgo.ui.go

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.bluelinelabs.conductor.RouterTransaction
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.go
import com.cyvedor.pictapgo.Screens.jpegSize
import com.cyvedor.pictapgo.Screens.shareTitles
import com.cyvedor.pictapgo.Screens.tapShareItem
import com.cyvedor.pictapgo.Screens.top
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.start.AppDriver.snackbarText
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.go.saverecipe.SaveRecipeController
import com.cyvedor.pictapgo.ui.go.share.ShareController
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GoTest {

    /** The gallery's 640x480 photo (larger than the editor's working copy) edited with these filters, then Go. */
    private fun editAndGo(vararg filters: String): MainActivity {
        val main = Screens.edit()
        // Filters are applied in argument order, and the saved recipe lists its steps in that same
        // order.
        filters.forEach { Screens.applyFilter(main, it) }
        go(main)
        return main
    }

    @Test
    fun goRendersFullSizeAndSavingPutsAJpegInTheGallery() {
        val main = editAndGo("Lights On", "Lights Out")
        // The bitmap actually on screen is read back, so 640x480 proves the render used the
        // photo's own size and not the working copy's.
        val shown = (main.findViewById<ImageView>(R.id.go_final_image).drawable as BitmapDrawable).bitmap
        assertEquals(Pair(640, 480), Pair(shown.width, shown.height))
        // Only these four built-in targets show while no other apps are installed; compare the
        // seven titles once three app packages exist.
        assertEquals(listOf("Gallery", "Email", "MMS", "Open in"), shareTitles(main))

        tapShareItem(main, R.string.share_gallery)
        assertEquals("Saved to gallery", snackbarText(main))
        // Lists the DATA path of each image row in the "PicTapGo" bucket; List(rows.count)
        // advances the cursor once per element, so each entry is one row's path.
        val saved = main.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                "bucket_display_name = ?", arrayOf("PicTapGo"), null)!!.use { rows -> List(rows.count) { rows.moveToNext(); rows.getString(0) } }
        // single() fails unless exactly one row was found, so one tap saves one JPEG, and that
        // JPEG is full size.
        assertEquals(Pair(640, 480), jpegSize(File(saved.single()).inputStream()))
        val icon = Screens.shareItem(main, R.string.share_gallery).findViewById<ImageView>(R.id.share_adapter_item_image)
        // The shadow records which drawable resource the icon was created from; the "done" variant
        // marks the photo as saved.
        assertEquals(R.drawable.ic_share_camera_roll_done_48dp, shadowOf(icon.drawable).createdFromResId)
        // A single Go counts as one completed edit.
        assertEquals(1, OnboardingPrefs.getCompletedEdits())
    }

    @Test
    fun aGallerySaveThatCannotWriteLeavesThePhotoUnsavedToSaveAgain() {
        val main = editAndGo("Lights On")
        // Looks the item up again on each call, so every check sees the current icon.
        fun galleryIcon() = shadowOf(Screens.shareItem(main, R.string.share_gallery).findViewById<ImageView>(R.id.share_adapter_item_image).drawable).createdFromResId
        // A file where the app's picture folder belongs: the JPEG cannot be written.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicTapGo")
        // Makes sure the Pictures directory exists first, so the file below can be created in it.
        folder.parentFile!!.mkdirs()
        // An empty regular file now takes the "PicTapGo" name, so no directory can be made under
        // that name.
        folder.writeText("")
        tapShareItem(main, R.string.share_gallery)
        // Lets the failed save run its course before the icon is checked; the icon stays the
        // unsaved one, so the item can be tapped again.
        AppDriver.runFor(500)
        assertEquals(R.drawable.ic_share_camera_roll_48dp, galleryIcon())
        // With the file gone, the same tap can now create the folder.
        folder.delete()
        tapShareItem(main, R.string.share_gallery)
        // The save completes later, so the icon is polled until it switches to the done drawable.
        Screens.awaitEquals(R.drawable.ic_share_camera_roll_done_48dp) { galleryIcon() }
    }

    @Test
    fun shareTargetsSendTheOneSavedJpegThroughTheFileProvider() {
        Screens.fillGallery()
        val main = Screens.start()
        for (app in listOf("com.instagram.android", "com.facebook.katana", "com.twitter.android")) {
            // Registering these packages as installed is what adds the Instagram, Facebook and
            // Twitter items to the list.
            shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = app })
        }
        Screens.openEditor(main)
        Screens.applyFilter(main, "Lights On")
        go(main)
        assertFalse(main.findViewById<View>(R.id.go_save_recipe).isShown)
        // The installed apps are not appended at the end: Instagram comes before Gallery, and
        // Facebook and Twitter come before Email.
        assertEquals(listOf("Instagram", "Gallery", "Facebook", "Twitter", "Email", "MMS", "Open in"), shareTitles(main))

        tapShareItem(main, R.string.share_email)
        // With no app yet able to handle ACTION_SEND, the email item only shows this error.
        assertEquals("Unable to send email", snackbarText(main))
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(main.packageManager).addActivityIfNotPresent(mail)
        // A default-category ACTION_SEND filter for any MIME type lets the email intent resolve to
        // the fake compose activity.
        shadowOf(main.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
        // Each tap is paired with the activity it started, in tap order, and the results are
        // destructured into the four names; !! fails the test if a tap started nothing.
        val (instagram, email, mms, openIn) = listOf(R.string.share_instagram, R.string.share_email, R.string.share_mms, R.string.share_open_in).map {
            tapShareItem(main, it)
            AppDriver.nextStartedActivity()!!
        }
        assertEquals("com.instagram.android", instagram.`package`)
        // The text is trimmed of dashes, spaces and newlines around it, so only the signature line
        // itself is compared.
        assertEquals("Edited with PicTapGo", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim('-', ' ', '\n'))
        assertEquals("Edited with PicTapGo", mms.getStringExtra("sms_body"))
        assertEquals(Intent.ACTION_CHOOSER, openIn.action)
        assertEquals("Share image using", openIn.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // "Open in" wraps its send intent in a chooser, so its stream is read from the inner
        // EXTRA_INTENT.
        val streams = listOf(instagram, email, mms, openIn.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!).map { it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!! }
        // All four URIs are equal, so every target shares the same single file.
        assertEquals(1, streams.toSet().size)
        assertEquals(PicTapGoFileProvider::class.java.name, streams[0].authority)
        assertEquals(Pair(640, 480), jpegSize(main.contentResolver.openInputStream(streams[0])!!))
        // Sharing to four targets still counts as one completed edit.
        assertEquals(1, OnboardingPrefs.getCompletedEdits())
    }

    @Test
    fun tapGoesBackToTheEditorAndPicGoesHome() {
        val main = editAndGo("Lights On")
        Screens.tap(main, R.id.go_tap)
        // Tap pops back to the editor that is under Go.
        assertTrue(top(main) is EditController)
        go(main)
        Screens.tap(main, R.id.go_pic)
        // Pic leaves Home as the only controller on the stack, not merely on top.
        assertTrue(main.router!!.backstack.single().controller() is HomeController)
    }

    @Test
    fun failedRestoreShowsTheErrorAndGoesHome() {
        Screens.fillGallery()
        val main = Screens.start()
        // As the router brings Go back after the process was killed: the new editor holds no photo.
        main.router!!.pushController(RouterTransaction.with(ShareController()))
        assertEquals(main.getString(R.string.error_restoring), snackbarText(main))
        // After the error, Home is the only controller left.
        assertTrue(main.router!!.backstack.single().controller() is HomeController)
    }

    /**
     * Opens the save dialog from Go, fills in the name and saves.
     */
    private fun saveRecipe(main: MainActivity, name: String) {
        Screens.tap(main, R.id.go_save_recipe)
        main.findViewById<EditText>(R.id.save_recipe_name).setText(name)
        Screens.tap(main, R.id.save_recipe_save)
    }

    @Test
    fun savedRecipeShowsItsStepsAndIsStored() {
        val main = editAndGo("Lights On", "Lights Out")
        main.findViewById<View>(R.id.go_save_recipe).performClick()
        // One list row per applied filter, so two rows mean the dialog has finished loading both
        // steps.
        AppDriver.idleUntil { main.findViewById<RecyclerView>(R.id.save_recipe_recycler_view)?.childCount == 2 }
        assertTrue(top(main) is SaveRecipeController)
        // Only the first five texts are compared: the two buttons, the step count and the two
        // filter names.
        assertEquals(listOf("Cancel", "Save", "2 steps", "Lights On", "Lights Out"), AppDriver.visibleTexts(main.findViewById<View>(R.id.save_recipe_cancel).rootView).take(5))
        val save = main.findViewById<View>(R.id.save_recipe_save)
        // Save stays disabled while the name field is empty.
        assertFalse(save.isEnabled)
        main.findViewById<EditText>(R.id.save_recipe_name).setText("Warm")
        save.performClick()
        AppDriver.idle()
        assertEquals("Recipe saved", snackbarText(main))
        assertTrue(top(main) is ShareController)
        val recipe = RecipeRepository.getRecipes().single()
        assertEquals("Warm", recipe.recipeName)
        // The stored recipe begins with an "adjustment" step ahead of the two filters, so it holds
        // 3 steps while the dialog showed "2 steps".
        assertEquals(listOf("adjustment", "filter.lights_on", "filter.lights_out"), recipe.steps.map { it.getName() })
    }

    @Test
    fun secondRecipeFromTheSameEditLeavesTheFirst() {
        val main = editAndGo("Lights On", "Lights Out")
        saveRecipe(main, "First")
        Screens.tap(main, R.id.go_tap)
        Screens.applyFilter(main, "Auto Contrast")
        go(main)
        saveRecipe(main, "Second")
        val steps = RecipeRepository.getRecipes().associate { it.recipeName to it.steps.size }
        // The first recipe keeps its 3 steps (adjustment plus two filters), while the second gets
        // 4 because Auto Contrast was added after the first save.
        assertEquals(mapOf("First" to 3, "Second" to 4), steps)
    }
}
