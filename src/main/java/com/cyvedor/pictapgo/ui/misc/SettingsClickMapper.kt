/*
 * Turns each click on the settings icon into the settings event.
 */
package com.cyvedor.pictapgo.ui.misc

import io.reactivex.functions.Function

internal object SettingsClickMapper : Function<Unit, SettingsEvent> {
  override fun apply(it: Unit): SettingsEvent = SettingsEvent.SettingsClick
}
