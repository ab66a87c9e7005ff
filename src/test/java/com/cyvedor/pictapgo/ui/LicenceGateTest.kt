package com.cyvedor.pictapgo.ui

import android.content.Intent
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.google.android.vending.licensing.LicenceCheckSeam
import com.google.android.vending.licensing.Policy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The last unlicensed screen the app asked for since the previous call, or null. */
internal fun startedUnlicensedScreen(): Intent? =
        Screens.startedActivities().lastOrNull { it.component?.className == UnlicensedActivity::class.java.name }

@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {

    private val day = 24 * 60 * 60 * 1000L

    private fun start(): MainActivity = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())

    @Test
    fun launcherStartShowsHomeThenTheUnlicensedScreenEvenAfterARecentLicence() {
        AppDriver.prepareDevice()
        MediaStoreProvider.install()
        OnboardingPrefs.setLong("lastLicensedResponse", System.currentTimeMillis())
        val main = start()
        // Home is the router's root and on screen; the licence answer comes after, on the looper.
        val home = main.router!!.backstack.single().controller()
        assertTrue(home is HomeController && home.isAttached)
        assertEquals(true, startedUnlicensedScreen()!!.getBooleanExtra("isUnlicensed", false))
        assertTrue(main.isFinishing)
        assertNotNull(OnboardingPrefs.getLastUnlicensedResponse())
    }

    @Test
    fun licensedAnswerClearsTheRefusalAndOpensNothing() {
        start()
        startedUnlicensedScreen()
        val before = System.currentTimeMillis()
        LicenceCheckSeam.lastCallback().allow(Policy.LICENSED)
        assertNull(OnboardingPrefs.getLastUnlicensedResponse())
        assertTrue(OnboardingPrefs.getLastLicensedResponse() >= before)
        assertNull(startedUnlicensedScreen())
    }

    @Test
    fun retryOpensUnableToVerifyAfterAnyRefusalOrAMonthWithoutLicence() {
        start()
        startedUnlicensedScreen()
        val answer = LicenceCheckSeam.lastCallback()
        // The refusal stored at the start is enough.
        answer.dontAllow(Policy.RETRY)
        assertEquals(false, startedUnlicensedScreen()!!.getBooleanExtra("isUnlicensed", true))

        answer.allow(Policy.LICENSED)
        OnboardingPrefs.setLong("lastLicensedResponse", System.currentTimeMillis() - 10 * day)
        answer.dontAllow(Policy.RETRY)
        assertNull(startedUnlicensedScreen())
        OnboardingPrefs.setLong("lastLicensedResponse", System.currentTimeMillis() - 31 * day)
        answer.dontAllow(Policy.RETRY)
        assertEquals(false, startedUnlicensedScreen()!!.getBooleanExtra("isUnlicensed", true))
    }

    @Test
    fun unknownAnswersFail() {
        start()
        val answer = LicenceCheckSeam.lastCallback()
        assertThrows(IllegalArgumentException::class.java) { answer.allow(0) }
        assertThrows(IllegalAccessException::class.java) { answer.applicationError(1) }
    }
}
