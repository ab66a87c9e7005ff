package com.cyvedor.pictapgo.ui.pic

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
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
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.pic.PicScreens.click
import com.cyvedor.pictapgo.ui.pic.PicScreens.top
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    private val editor get() = PicTapGoApp.instance.domainProvider.editDomain

    /** Plays the camera app: writes a 64x48 photo to the requested output and answers RESULT_OK. */
    private fun takePhoto(main: MainActivity) {
        val camera = PicScreens.startedForResult(main, MediaStore.ACTION_IMAGE_CAPTURE)!!
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        main.contentResolver.openOutputStream(output)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        AppDriver.idleUntil { editor.originalFullSizeImage.bitmap != null }
        PicScreens.settle()
    }

    @Test
    fun cameraPhotoOpensInTheEditorAndTapReturnsToIt() {
        PicScreens.fillGallery()
        shadowOf(PicTapGoApp.instance).grantPermissions(Manifest.permission.CAMERA)
        val main = PicScreens.start()
        assertFalse(main.findViewById<TextView>(R.id.home_tap).isEnabled)
        click(main, R.id.home_camera)
        takePhoto(main)
        assertTrue(top(main) is EditController)
        assertEquals(64, editor.originalFullSizeImage.bitmap!!.width)

        main.onBackPressed()
        PicScreens.settle()
        assertTrue(top(main) is HomeController)
        assertTrue(main.findViewById<TextView>(R.id.home_tap).isEnabled)
        click(main, R.id.home_tap)
        assertTrue(top(main) is EditController)
    }

    @Test
    fun cameraRefusedOnceIsExplainedAndItsGrantStartsTheCamera() {
        PicScreens.fillGallery()
        val main = PicScreens.start()
        click(main, R.id.home_camera)
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        assertTrue(AppDriver.answerPermissionRequest(main, false))
        PicScreens.settle()
        assertTrue(main.findViewById<View>(R.id.home_camera).isShown)

        click(main, R.id.home_camera)
        val dialog = AppDriver.showingDialog(main) as AlertDialog
        assertEquals(main.getString(R.string.permission_required_camera_message), dialog.findViewById<TextView>(android.R.id.message).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        PicScreens.settle()
        assertTrue(AppDriver.answerPermissionRequest(main, true))
        PicScreens.settle()
        takePhoto(main)
        assertTrue(top(main) is EditController)
    }

    @Test
    fun blockedCameraHidesItsButtonAndTheSnackbarActionOpensAppSettings() {
        PicScreens.fillGallery()
        val main = PicScreens.start()
        click(main, R.id.home_camera)
        assertTrue(AppDriver.answerPermissionRequest(main, false))
        AppDriver.idleUntil { !main.findViewById<View>(R.id.home_camera).isShown }
        PicScreens.settle()
        val snackbar = main.findViewById<TextView>(DesignR.id.snackbar_text)
        assertNotNull(snackbar)
        assertEquals(main.getString(R.string.camera_disabled_permission_required), snackbar.text.toString())
        PicScreens.startedActivities()
        main.findViewById<TextView>(DesignR.id.snackbar_action).performClick()
        val settings = PicScreens.startedActivities().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", main.packageName, null), settings.data)
    }
}
