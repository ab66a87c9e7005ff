/*
 * Four singleton events from the settings section's navigation bar.
 */
package com.cyvedor.pictapgo.ui.misc

sealed class SettingsEvent {
  object BackEvent : SettingsEvent()
  object SettingsClick : SettingsEvent()
  object HelpClick : SettingsEvent()
  object AboutClick : SettingsEvent()
}
