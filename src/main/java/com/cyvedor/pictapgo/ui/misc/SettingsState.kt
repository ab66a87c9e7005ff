package com.cyvedor.pictapgo.ui.misc

/**
 * One singleton per screen; each picks a child controller and an icon highlight.
 */
sealed class SettingsState {
  object SettingsScreen : SettingsState()
  object HelpScreen : SettingsState()
  object AboutScreen : SettingsState()
}
