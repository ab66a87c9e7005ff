/*
 * Returns true only when the launch count and days since first launch reach their thresholds and
 * more than three edits have been completed.
 */
package com.cyvedor.pictapgo.ui

import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.a.a.g

internal object RatingPromptCondition : g {
    override fun a(launchCount: Long, daysSinceFirstLaunch: Long, launchThreshold: Int, daysThreshold: Long): Boolean {
        return launchCount >= launchThreshold && daysSinceFirstLaunch >= daysThreshold &&
                OnboardingPrefs.getCompletedEdits() > 3
    }
}
