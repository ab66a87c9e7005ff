/*
 * Lists the events a settings view can emit: a background switch change carrying its new value,
 * and six click events, each naming one clear or reset action.
 */
package com.cyvedor.pictapgo.ui.misc.settings

sealed class SettingsEvent {
    data class BackgroundSwitchChanged(val checked: Boolean) : SettingsEvent() {
        override fun toString(): String = "ChangeBackgroundSetting(checked=$checked)"
    }

    object ClearFavoritesClicked : SettingsEvent()
    object DeleteAllRecipesClicked : SettingsEvent()
    object ClearHistoryClicked : SettingsEvent()
    object ClearMostUsedClicked : SettingsEvent()
    object ResetHelpClicked : SettingsEvent()
    object ResetEverythingClicked : SettingsEvent()
}
