/*
 * Checks that the owned-pack flags in OnboardingPrefs follow what the billing service reports,
 * both when the activity starts and on each resume. BillingSeam sets what the service owns. It is
 * reset after every test so that ownership does not carry into the next.
 */
package com.cyvedor.pictapgo.ui

import androidx.test.platform.app.InstrumentationRegistry
import com.android.billingclient.api.BillingSeam
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    @After
    fun resetBillingService() = BillingSeam.reset()

    private fun start(): MainActivity = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())

    /**
     * Order is bloom, mono, replichrome mini, matching the lists asserted below.
     */
    private fun owned() = listOf(OnboardingPrefs.isBloomOwned(), OnboardingPrefs.isMonoOwned(), OnboardingPrefs.isReplichromeMiniOwned())

    @Test
    fun ownedPacksAreReadAtStartAndOnReturn() {
        // A pack marked owned earlier (say, refunded since) is cleared by the start's query.
        OnboardingPrefs.setBoolean("monoOwned", true)
        val main = start()
        assertEquals(listOf(false, false, false), owned())

        BillingSeam.own("bloom", "replichrome_mini")
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // A pause then resume triggers the resume query without relaunching the activity.
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnResume(main)
        assertEquals(listOf(true, false, true), owned())
    }
}
