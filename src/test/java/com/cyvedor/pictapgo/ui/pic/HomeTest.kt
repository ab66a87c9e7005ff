package com.cyvedor.pictapgo.ui.pic

import android.app.AlertDialog
import android.net.Uri
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.misc.SettingsController
import com.cyvedor.pictapgo.ui.pic.PicScreens.click
import com.cyvedor.pictapgo.ui.pic.PicScreens.text
import com.cyvedor.pictapgo.ui.pic.PicScreens.top
import com.cyvedor.pictapgo.ui.pic.home.GalleryAdapter
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun refusedStorageShowsThePanelWhoseButtonAsksAgainThenTheGalleryNewestFirst() {
        val photos = PicScreens.fillGallery()
        val main = PicScreens.start(grantStorage = false, rationale = true)
        val panel = main.findViewById<View>(R.id.home_permission_issue_layout)
        assertTrue(panel.isShown)
        assertFalse(main.findViewById<View>(R.id.home_recycler_view).isShown)
        assertEquals(main.getString(R.string.permission_required_storage_message), text(main, R.id.home_permission_issue_message))
        assertEquals(main.getString(R.string.grant_permission), text(main, R.id.home_permission_grant))

        click(main, R.id.home_permission_grant)
        assertTrue(AppDriver.answerPermissionRequest(main, true))
        AppDriver.idleUntil { !panel.isShown }
        val adapter = main.findViewById<RecyclerView>(R.id.home_recycler_view).adapter as GalleryAdapter
        assertEquals(photos.reversed().map { Uri.fromFile(it) }, List(adapter.itemCount) { adapter.uriAt(it) })
    }

    @Test
    fun blockedStoragePanelOpensTheAppDetailsSettings() {
        PicScreens.fillGallery()
        val main = PicScreens.start(grantStorage = false, rationale = false)
        assertEquals(main.getString(R.string.permission_required_storage_settings_message), text(main, R.id.home_permission_issue_message))
        assertEquals(main.getString(R.string.go_to_settings), text(main, R.id.home_permission_grant))
        PicScreens.startedActivities()

        click(main, R.id.home_permission_grant)
        val settings = PicScreens.startedActivities().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", main.packageName, null), settings.data)
        assertFalse(AppDriver.answerPermissionRequest(main, true))
    }

    @Test
    fun welcomeShowsOnceAndSettingsOpensOverHomeWhileTapWaitsForAnImage() {
        PicScreens.fillGallery()
        val first = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        AppDriver.answerPermissionRequest(first, true)
        val welcome = AppDriver.showingDialog(first) as AlertDialog
        assertEquals(first.getString(R.string.welcome_title), AppDriver.visibleTexts(welcome.window!!.decorView).first())
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val main = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        PicScreens.settle()
        assertNull(AppDriver.showingDialog(main))
        assertFalse(main.findViewById<TextView>(R.id.home_tap).isEnabled)

        click(main, R.id.home_settings)
        assertTrue(top(main) is SettingsController)
        main.onBackPressed()
        PicScreens.settle()
        assertTrue(top(main) is HomeController)
        assertEquals(1, main.router!!.backstackSize)
    }
}
