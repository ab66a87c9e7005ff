/*
 * Robolectric tests of TakePhotoActivity answering an image-capture request from another app. The
 * activity is launched with a capture intent aimed at it and storage is answered. The tests then
 * check where the picture is written and which result code and extras come back. Cases cover a
 * file output filled by editing a gallery photo, a content output pointing into the app's own
 * files, and a request with no output at all.
 */
package com.cyvedor.pictapgo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TakePhotoActivityTest {

    /**
     * The class name is set so the capture intent launches this activity directly.
     */
    private fun capture() = Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClassName(PicTapGoApp.instance, TakePhotoActivity::class.java.name)

    @Test
    fun usePhotoWritesTheEditedPhotoToTheOutputAndReturnsOk() {
        Screens.fillGallery()
        val output = File(PicTapGoApp.instance.cacheDir, "output.jpg")
        val activity = Screens.answerStorage(AppDriver.launch(TakePhotoActivity::class.java, capture().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))))
        Screens.openEditor(activity)
        Screens.applyFilter(activity, "Lights On")
        Screens.go(activity)
        // After `go`, the screen's visible texts are exactly Tap and Use photo.
        assertEquals(listOf("Tap", "Use photo"), AppDriver.visibleTexts(activity.findViewById<View>(R.id.go_tap).rootView))
        // The test then waits for RESULT_OK before reading the written file.
        activity.findViewById<View>(R.id.go_pic).performClick()
        AppDriver.idleUntil { shadowOf(activity).resultCode == Activity.RESULT_OK }
        // The written JPEG is 640 by 480.
        assertEquals(Pair(640, 480), Screens.jpegSize(output.inputStream()))
    }

    @Test
    fun anOutputTheResolverCannotOpenIsNotWrittenInsideTheAppAndThePhotoComesBackInline() {
        Screens.fillGallery()
        val own = File(PicTapGoApp.instance.filesDir, "photo.jpg")
        // A content URI whose path names a file in the app's own private files directory.
        val output = Uri.Builder().scheme("content").authority("com.example.photoapp.files").path(own.path).build()
        val activity = Screens.answerStorage(AppDriver.launch(TakePhotoActivity::class.java, capture().putExtra(MediaStore.EXTRA_OUTPUT, output)))
        // Saves directly, skipping the editor, with a 640 by 480 bitmap.
        activity.saveBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        // The private file is still absent, so nothing was written there.
        assertFalse(own.exists())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The picture comes back as a Bitmap in the result's "data" extra instead.
        assertNotNull(shadowOf(activity).resultIntent.getParcelableExtra<Bitmap>("data"))
    }

    @Test
    fun requestWithoutOutputShowsOnlyTheBadRequestDialogAndCancels() {
        AppDriver.prepareDevice()
        val activity = AppDriver.launch(TakePhotoActivity::class.java, capture())
        shadowOf(activity).setCallingPackage("com.example.photoapp")
        // Before storage is granted only Home's welcome shows; the request waits.
        AppDriver.showingDialog(activity)!!.dismiss()
        // No other dialog is waiting behind the dismissed welcome.
        assertNull(AppDriver.showingDialog(activity))
        AppDriver.answerPermissionRequest(activity, true)
        // Granting storage lets the waiting request run.
        AppDriver.idle()
        val dialog = AppDriver.showingDialog(activity) as AlertDialog
        // The dialog shows exactly its title, message and OK.
        assertEquals(listOf("Bad picture request", activity.getString(R.string.bad_picture_request_message), "OK"),
                AppDriver.visibleTexts(dialog.window!!.decorView))
        // Any earlier result would do; OK must turn it into RESULT_CANCELED.
        activity.setResult(Activity.RESULT_FIRST_USER)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        // Pressing OK replaces the earlier result with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The great-taste onboarding stays unshown when the request is refused.
        assertFalse(OnboardingPrefs.isOnboardingShown(OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_GREAT_TASTE))
    }
}
