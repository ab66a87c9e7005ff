/*
 * Checks that MainActivity shows its rating dialog at start only once the completed-edit count in
 * OnboardingPrefs is above three. Each start is a launcher launch. The dialog is found by its
 * visible text among the showing dialogs.
 */
package com.cyvedor.pictapgo.ui

import android.app.Activity
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatingPromptTest {

    private fun start(): MainActivity = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())

    private fun promptShown(activity: Activity) = AppDriver.showingDialogs(activity).any { "Rate this app" in AppDriver.visibleTexts(it.window!!.decorView) }

    @Test
    fun promptShowsAtStartOnlyAfterMoreThanThreeEdits() {
        repeat(3) { OnboardingPrefs.incrementCompletedEdits() }
        // Three edits is not more than three, so no prompt shows.
        assertFalse(promptShown(start()))

        OnboardingPrefs.incrementCompletedEdits()
        val main = start()
        // Asked in onCreate, before the licence refusal finishes the activity.
        assertTrue(main.isFinishing)
        // The fourth edit takes the count over three, and the prompt shows even though the
        // activity is already finishing.
        assertTrue(promptShown(main))
    }
}
