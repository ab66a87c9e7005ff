package com.cyvedor.pictapgo.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.start.AppDriver
import com.google.android.vending.licensing.LicenceCheckSeam
import com.google.android.vending.licensing.Policy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UnlicensedActivityTest {

    /** The unlicensed screen as the launcher start opens it; with RETRY, as a RETRY answer opens it. */
    private fun openScreen(retry: Boolean = false): UnlicensedActivity {
        AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        var opened = startedUnlicensedScreen()
        if (retry) {
            LicenceCheckSeam.lastCallback().dontAllow(Policy.RETRY)
            opened = startedUnlicensedScreen()
        }
        return AppDriver.launch(UnlicensedActivity::class.java, opened!!)
    }

    private fun UnlicensedActivity.texts() = AppDriver.visibleTexts(window.decorView)

    @Test
    fun unlicensedStateOpensTheStorePageAndThisAppsSettings() {
        val screen = openScreen()
        assertEquals(listOf("Unlicensed app", "This copy of the app is not licensed. Please get it from the Play Store.",
                "Uninstall", "Go to Play Store"), screen.texts())
        tap(screen, R.id.unlicensed_positive_button)
        val store = AppDriver.nextStartedActivity()!!
        assertEquals("https://play.google.com/store/apps/details?id=com.cyvedor.pictapgo", store.dataString)
        assertEquals("com.android.vending", store.`package`)
        assertFalse(screen.isFinishing)

        tap(screen, R.id.unlicensed_negative_button)
        val settings = AppDriver.nextStartedActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.cyvedor.pictapgo", settings.dataString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun uninstallBeforeAndroid9AsksToUninstallThisApp() {
        val screen = openScreen()
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            tap(screen, R.id.unlicensed_negative_button)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val uninstall = AppDriver.nextStartedActivity()!!
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:com.cyvedor.pictapgo", uninstall.dataString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun unableToVerifyClosesOrRetriesAndShowsEachAnswer() {
        val closing = openScreen(retry = true)
        assertEquals(listOf("Unable to verify licence", "The licence could not be verified. Check your connection and try again.",
                "Close", "Retry"), closing.texts())
        tap(closing, R.id.unlicensed_negative_button)
        assertTrue(closing.isFinishing)

        val screen = openScreen(retry = true)
        // The licence server stand-in refuses the retried check.
        tap(screen, R.id.unlicensed_positive_button)
        assertEquals(listOf("Unlicensed app", "This copy of the app is not licensed. Please get it from the Play Store.",
                "Uninstall", "Go to Play Store", "This copy of the app is not licensed."), screen.texts())
        val answer = LicenceCheckSeam.lastCallback()
        answer.dontAllow(Policy.RETRY)
        AppDriver.idle()
        assertEquals("Unable to verify licence", screen.texts().first())
        assertTrue("The licence could not be verified. Please try again." in screen.texts())
        assertFalse(screen.isFinishing)

        answer.allow(Policy.LICENSED)
        assertEquals(MainActivity::class.java.name, AppDriver.nextStartedActivity()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
