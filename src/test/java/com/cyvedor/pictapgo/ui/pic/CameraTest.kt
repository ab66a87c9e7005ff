/*
 * Robolectric tests of the camera button on Home. With the permission granted, the photo opens in
 * the editor and Home's Tap returns to it. A refusal that still allows a rationale keeps the
 * button, and the rationale dialog's grant starts the camera. A refusal without a rationale hides
 * the button and offers app settings from the snackbar. takePhoto stands in for the camera app by
 * answering the app's capture intent.
 */
package com.cyvedor.pictapgo.ui.pic

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.R as DesignR
import android.view.View
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.editor
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.Screens.top
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    /** Plays the camera app: writes a 64x48 photo to the requested output and answers RESULT_OK. */
    private fun takePhoto(main: MainActivity) {
        val camera = Screens.startedForResult(main, MediaStore.ACTION_IMAGE_CAPTURE)!!
        // The app chooses the output URI, and the photo must be written there because the result
        // carries no data.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        // Writes the photo as a quality-90 JPEG through the content resolver.
        main.contentResolver.openOutputStream(output)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        AppDriver.idleUntil { top(main) is EditController && editor.originalFullSizeImage.bitmap != null }
        // Gives the editor time to settle after the image has loaded.
        AppDriver.runFor(500)
    }

    @Test
    fun cameraPhotoOpensInTheEditorAndTapReturnsToIt() {
        Screens.fillAlbums()
        // Granted before start, so tapping the camera launches the capture directly.
        shadowOf(PicTapGoApp.instance).grantPermissions(Manifest.permission.CAMERA)
        val main = Screens.start()
        // Tap stays disabled until a photo has been opened in the editor.
        assertFalse(main.findViewById<TextView>(R.id.home_tap).isEnabled)
        tap(main, R.id.home_camera)
        takePhoto(main)
        assertEquals(64, editor.originalFullSizeImage.bitmap!!.width)

        main.onBackPressed()
        AppDriver.runFor(500)
        assertTrue(top(main) is HomeController)
        assertTrue(main.findViewById<TextView>(R.id.home_tap).isEnabled)
        tap(main, R.id.home_tap)
        assertTrue(top(main) is EditController)
    }

    @Test
    fun cameraRefusedOnceIsExplainedAndItsGrantStartsTheCamera() {
        Screens.fillAlbums()
        val main = Screens.start()
        tap(main, R.id.home_camera)
        // The rationale flag is set before the refusal is answered, so the refusal counts as "ask
        // again later" and the button stays.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        assertTrue(AppDriver.answerPermissionRequest(main, false))
        AppDriver.runFor(500)
        assertTrue(main.findViewById<View>(R.id.home_camera).isShown)

        tap(main, R.id.home_camera)
        // The dialog's second text is the camera permission message.
        assertEquals(main.getString(R.string.permission_required_camera_message), Screens.dialogTexts(main)[1])
        Screens.press(main, DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppDriver.answerPermissionRequest(main, true))
        AppDriver.runFor(500)
        takePhoto(main)
    }

    @Test
    fun blockedCameraHidesItsButtonAndTheSnackbarActionOpensAppSettings() {
        Screens.fillAlbums()
        val main = Screens.start()
        tap(main, R.id.home_camera)
        assertTrue(AppDriver.answerPermissionRequest(main, false))
        // Without the rationale flag the refusal blocks the camera and its button disappears.
        AppDriver.idleUntil { !main.findViewById<View>(R.id.home_camera).isShown }
        assertEquals(main.getString(R.string.camera_disabled_permission_required), AppDriver.snackbarText(main))
        // Takes the activities started so far, so that single() below sees only the settings
        // intent.
        Screens.startedActivities()
        main.findViewById<TextView>(DesignR.id.snackbar_action).performClick()
        val settings = Screens.startedActivities().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.fromParts("package", main.packageName, null), settings.data)
    }
}
