package com.cyvedor.pictapgo.ui

import android.content.Intent
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.TimeUtils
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
internal fun startedUnlicensedScreen(): Intent? {
    var found: Intent? = null
    while (true) {
        val next = AppDriver.nextStartedActivity() ?: return found
        if (next.component?.className == UnlicensedActivity::class.java.name) found = next
    }
}

@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {

    private fun start(): MainActivity = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())

    @Test
    fun startIsRefusedEvenAfterARecentLicenceAndOpensTheUnlicensedState() {
        OnboardingPrefs.setLong("lastLicensedResponse", System.currentTimeMillis())
        val main = start()
        assertTrue(main.isFinishing)
        assertNotNull(OnboardingPrefs.getLastUnlicensedResponse())
        assertEquals(true, startedUnlicensedScreen()!!.getBooleanExtra("isUnlicensed", false))
    }

    @Test
    fun licensedAnswerClearsTheRefusalAndOpensNothing() {
        start()
        startedUnlicensedScreen()
        LicenceCheckSeam.lastCallback().allow(Policy.LICENSED)
        assertNull(OnboardingPrefs.getLastUnlicensedResponse())
        assertTrue(OnboardingPrefs.getLastLicensedResponse() > TimeUtils.daysFromNow(-1))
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
        OnboardingPrefs.setLong("lastLicensedResponse", TimeUtils.daysFromNow(-10))
        answer.dontAllow(Policy.RETRY)
        assertNull(startedUnlicensedScreen())
        OnboardingPrefs.setLong("lastLicensedResponse", TimeUtils.daysFromNow(-31))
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
