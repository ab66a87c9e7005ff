/*
 * Robolectric tests of UnlicensedActivity in its two states. The unlicensed state is reached the
 * way a launcher start of MainActivity asks for it, and the unable-to-verify state is built with
 * `createIntent`. Each test reads the screen's visible texts and taps its positive or negative
 * button. It then checks the next started activity and whether the screen finishes. One test
 * lowers SDK_INT to check the uninstall path on older releases.
 */
package com.cyvedor.pictapgo.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.start.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UnlicensedActivityTest {

    /** The unlicensed screen as the launcher start opens it. */
    private fun openScreen(): UnlicensedActivity {
        AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        // Launches the screen with the very intent MainActivity asked for, so its extras match
        // those of a real start.
        return AppDriver.launch(UnlicensedActivity::class.java, startedUnlicensedScreen()!!)
    }

    /** The unable-to-verify state, with the intent the app builds for it. */
    private fun openUnableToVerify(): UnlicensedActivity =
            AppDriver.launch(UnlicensedActivity::class.java, UnlicensedActivity.createIntent(PicTapGoApp.instance, false))

    /**
     * Visible texts in layout order, so a test checks the whole screen in one comparison.
     */
    private fun UnlicensedActivity.texts() = AppDriver.visibleTexts(window.decorView)

    @Test
    fun unlicensedStateOpensTheStorePageAndThisAppsSettings() {
        val screen = openScreen()
        assertEquals(listOf("Unlicensed app", "This copy of the app is not licensed. Please get it from the Play Store.",
                "Uninstall", "Go to Play Store"), screen.texts())
        tap(screen, R.id.unlicensed_positive_button)
        val store = AppDriver.nextStartedActivity()!!
        // The positive button opens the app's store page by package id and pins the store package
        // as the handler.
        assertEquals("https://play.google.com/store/apps/details?id=com.cyvedor.pictapgo", store.dataString)
        assertEquals("com.android.vending", store.`package`)
        // The screen stays open after the store page is opened.
        assertFalse(screen.isFinishing)

        tap(screen, R.id.unlicensed_negative_button)
        val settings = AppDriver.nextStartedActivity()!!
        // On this SDK level the negative button opens this app's details settings rather than an
        // uninstall prompt.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.cyvedor.pictapgo", settings.dataString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun uninstallBeforeAndroid9AsksToUninstallThisApp() {
        val screen = openScreen()
        val sdk = Build.VERSION.SDK_INT
        // O_MR1 is Android 8.1, the last release before Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            tap(screen, R.id.unlicensed_negative_button)
        } finally {
            // Restored in `finally` so later tests run on the real SDK level even if the tap
            // throws.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val uninstall = AppDriver.nextStartedActivity()!!
        // Below Android 9 the negative button asks to uninstall this package, and the screen
        // finishes.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:com.cyvedor.pictapgo", uninstall.dataString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun unableToVerifyClosesOrRetriesAndShowsTheRefusal() {
        val closing = openUnableToVerify()
        assertEquals(listOf("Unable to verify licence", "The licence could not be verified. Check your connection and try again.",
                "Close", "Retry"), closing.texts())
        tap(closing, R.id.unlicensed_negative_button)
        // Close only finishes the screen.
        assertTrue(closing.isFinishing)

        val screen = openUnableToVerify()
        // The licence server stand-in refuses the retried check.
        tap(screen, R.id.unlicensed_positive_button)
        // The retried check is refused, so the screen switches to the unlicensed texts and adds
        // the refusal message.
        assertEquals(listOf("Unlicensed app", "This copy of the app is not licensed. Please get it from the Play Store.",
                "Uninstall", "Go to Play Store", "This copy of the app is not licensed."), screen.texts())
        // After the refusal the screen stays open.
        assertFalse(screen.isFinishing)
    }
}
