/*
 * Maps each navigation event to the screen it should show.
 */
package com.cyvedor.pictapgo.ui.misc

import io.reactivex.functions.Function

internal object EventToStateMapper : Function<SettingsEvent, SettingsState> {
  /**
   * A back event throws here, so streams must drop it with NotBackFilter before this map.
   */
  override fun apply(event: SettingsEvent): SettingsState = when (event) {
    is SettingsEvent.SettingsClick -> SettingsState.SettingsScreen
    is SettingsEvent.HelpClick -> SettingsState.HelpScreen
    is SettingsEvent.AboutClick -> SettingsState.AboutScreen
    else -> throw IllegalArgumentException("Unhandled event")
  }
}
