/*
 * Describes what a settings view renders: only the background switch's saved value.
 */
package com.cyvedor.pictapgo.ui.misc.settings

sealed class SettingsState {
    data class BackgroundSwitchState(val backgroundSetting: Boolean) : SettingsState() {
        override fun toString(): String = "Loaded(backgroundSetting=$backgroundSetting)"
    }
}
