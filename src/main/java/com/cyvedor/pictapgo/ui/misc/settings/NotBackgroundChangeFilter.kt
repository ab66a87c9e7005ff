/*
 * Passes every settings event except background switch changes, leaving only the clear and reset
 * clicks.
 */
package com.cyvedor.pictapgo.ui.misc.settings

import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.BackgroundSwitchChanged
import io.reactivex.functions.Predicate

internal object NotBackgroundChangeFilter : Predicate<SettingsEvent> {
    override fun test(event: SettingsEvent) = event !is BackgroundSwitchChanged
}
