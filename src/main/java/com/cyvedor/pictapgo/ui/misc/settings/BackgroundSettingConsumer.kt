/*
 * Handles a background switch change by saving the checked value under the "solidBackground"
 * onboarding preference, then reporting an analytics toggle event carrying the same value.
 */
package com.cyvedor.pictapgo.ui.misc.settings

import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.BackgroundSwitchChanged
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingPrefs
import io.reactivex.functions.Consumer

internal object BackgroundSettingConsumer : Consumer<BackgroundSwitchChanged> {
    override fun accept(event: BackgroundSwitchChanged) {
        OnboardingPrefs.setBoolean("solidBackground", event.checked)
        AnalyticsTracker.trackEvent(Action.ToggleSolidBackground(event.checked))
    }
}
