package com.cyvedor.pictapgo.ui.tap.edit

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.go.share.ShareController
import com.cyvedor.pictapgo.ui.misc.SettingsController
import com.cyvedor.pictapgo.ui.misc.help.HelpController
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.crop.CropController
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditNavigationTest {

    @Test
    fun cropGoAndHelpOpenTheirScreens() {
        val main = EditScreen.open()
        val router = main.router!!
        fun top() = router.backstack.last().controller()
        tap(main, R.id.edit_crop)
        assertTrue(top() is CropController)
        router.handleBack()
        tap(main, R.id.edit_go)
        assertTrue(top() is ShareController)
        router.handleBack()
        AppDriver.idle()
        AppDriver.showingDialog(main)?.dismiss()
        tap(main, R.id.edit_help)
        val settings = top() as SettingsController
        assertTrue(settings.childRouters.single().backstack.single().controller() is HelpController)
    }

    @Test
    fun aPhotoThatCannotBeReadShowsTheLoadErrorAndGoesBack() {
        val main = EditScreen.start { File(it.cacheDir, "broken.jpg").apply { writeText("not a picture") } }
        AppDriver.idleUntil { AppDriver.showingDialog(main)?.let { AppDriver.visibleTexts(it.window!!.decorView) }?.contains("OK") == true }
        assertEquals(listOf("Error loading image", "The image could not be loaded.", "OK"), EditScreen.dialogTexts(main))
        assertFalse(main.findViewById<View>(R.id.edit_go).isEnabled)
        EditScreen.press(main, BUTTON_POSITIVE)
        assertTrue(main.router!!.backstack.single().controller() is HomeController)
    }
}
