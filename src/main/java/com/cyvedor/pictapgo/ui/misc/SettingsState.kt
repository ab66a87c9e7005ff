/*
 * Three screens of the settings section, used as router tags.
 */
package com.cyvedor.pictapgo.ui.misc

sealed class SettingsState {
  object SettingsScreen : SettingsState()
  object HelpScreen : SettingsState()
  object AboutScreen : SettingsState()
}

/**
 * Simple class name, such as HelpScreen, serves as the router tag.
 */
fun SettingsState.stateName(): String = this.javaClass.simpleName
