/*
 * Turns each click on the help icon into the help event.
 */
package com.cyvedor.pictapgo.ui.misc

import io.reactivex.functions.Function

internal object HelpClickMapper : Function<Unit, SettingsEvent> {
  override fun apply(it: Unit): SettingsEvent = SettingsEvent.HelpClick
}
