package com.cyvedor.pictapgo.ui

import android.content.Intent
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The last unlicensed screen the app asked for since the previous call, or null. */
internal fun startedUnlicensedScreen(): Intent? =
        Screens.startedActivities().lastOrNull { it.component?.className == UnlicensedActivity::class.java.name }

@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {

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
}
