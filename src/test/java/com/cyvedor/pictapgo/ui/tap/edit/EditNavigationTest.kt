/*
 * Tests that the editor's crop, Go and help buttons open their screens. It also tests that a
 * gallery photo which cannot be decoded shows a load-error dialog, disables Go and, once
 * confirmed, leaves only the home screen on the back stack.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.Screens.top
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.go.share.ShareController
import com.cyvedor.pictapgo.ui.misc.SettingsSectionController
import com.cyvedor.pictapgo.ui.misc.help.HelpController
import com.cyvedor.pictapgo.ui.misc.help.HelpView
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.crop.CropController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditNavigationTest {

    @Test
    fun cropGoAndHelpOpenTheirScreens() {
        val main = Screens.edit()
        tap(main, R.id.edit_crop)
        assertTrue(top(main) is CropController)
        // Back returns to the editor before the next button is tapped.
        main.onBackPressed()
        tap(main, R.id.edit_go)
        assertTrue(top(main) is ShareController)
        main.onBackPressed()
        // Backing out of the share screen leaves a dialog over the editor, which is closed before
        // help can be tapped.
        Screens.closeDialog(main)
        tap(main, R.id.edit_help)
        val settings = top(main) as SettingsSectionController
        // Help opens inside the settings controller, as the only controller in its single child
        // router.
        assertTrue(settings.childRouters.single().backstack.single().controller() is HelpController)
        // The help web view loads the bundled basics page from the app's assets.
        assertEquals("file:///android_asset/basics.html", shadowOf(main.findViewById<HelpView>(R.id.help_web_view)).lastLoadedUrl)
    }

    @Test
    fun aPhotoThatCannotBeReadShowsTheLoadErrorAndGoesBack() {
        // Plain text written under a .jpg name, so the gallery lists the file but it cannot be
        // decoded.
        Screens.fillGallery { listOf(File(it, "Camera/broken.jpg").apply { parentFile!!.mkdirs(); writeText("not a picture") }) }
        val main = Screens.start()
        Screens.tapEdit(main)
        // Polls until the latest dialog's visible texts include its OK button.
        AppDriver.idleUntil { AppDriver.showingDialog(main)?.let { AppDriver.visibleTexts(it.window!!.decorView) }?.contains("OK") == true }
        assertEquals(listOf("Error loading image", "The image could not be loaded.", "OK"), Screens.dialogTexts(main))
        // With no image loaded, Go stays disabled.
        assertFalse(main.findViewById<View>(R.id.edit_go).isEnabled)
        Screens.press(main, BUTTON_POSITIVE)
        // After OK, the back stack holds only the home controller.
        assertTrue(main.router!!.backstack.single().controller() is HomeController)
    }
}
