/*
 * Robolectric tests of the storage permission panel on Home. When the rationale is allowed, the
 * panel's button asks again and, once granted, the gallery fills. When the permission is blocked,
 * the same button opens the app's details in system settings.
 */
package com.cyvedor.pictapgo.ui.pic

import android.net.Uri
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.Screens.text
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.pic.home.GalleryAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun refusedStorageShowsThePanelWhoseButtonAsksAgainThenTheGalleryNewestFirst() {
        val photos = Screens.fillAlbums()
        // Storage is not granted, and a rationale is allowed.
        val main = Screens.start(grant = false, rationale = true)
        val panel = main.findViewById<View>(R.id.home_permission_issue_layout)
        assertTrue(panel.isShown)
        assertFalse(main.findViewById<View>(R.id.home_recycler_view).isShown)
        assertEquals(main.getString(R.string.permission_required_storage_message), text(main, R.id.home_permission_issue_message))
        assertEquals(main.getString(R.string.grant_permission), text(main, R.id.home_permission_grant))

        tap(main, R.id.home_permission_grant)
        assertTrue(AppDriver.answerPermissionRequest(main, true))
        AppDriver.idleUntil { !panel.isShown }
        val adapter = main.findViewById<RecyclerView>(R.id.home_recycler_view).adapter as GalleryAdapter
        // The gallery lists the fillAlbums files in reverse order.
        assertEquals(photos.reversed().map { Uri.fromFile(it) }, List(adapter.itemCount) { adapter.uriAt(it) })
    }

    @Test
    fun blockedStoragePanelOpensTheAppDetailsSettings() {
        Screens.fillAlbums()
        val main = Screens.start(grant = false, rationale = false)
        // When no rationale is allowed, the panel's message and button text switch to the settings
        // variants.
        assertEquals(main.getString(R.string.permission_required_storage_settings_message), text(main, R.id.home_permission_issue_message))
        assertEquals(main.getString(R.string.go_to_settings), text(main, R.id.home_permission_grant))
        // Takes the activities started so far, so that single() below sees only the settings
        // intent.
        Screens.startedActivities()

        tap(main, R.id.home_permission_grant)
        val settings = Screens.startedActivities().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", main.packageName, null), settings.data)
        // The button opened settings rather than asking, so no permission request is waiting to be
        // answered.
        assertFalse(AppDriver.answerPermissionRequest(main, true))
    }
}
