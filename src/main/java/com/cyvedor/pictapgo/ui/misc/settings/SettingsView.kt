/*
 * Shows the settings screen. Six action buttons and a background switch are merged into one
 * SettingsEvent stream. render pushes the stored background setting back into the switch. Each
 * button click maps to a fixed event object. A switch toggle carries its new checked value.
 */
package com.cyvedor.pictapgo.ui.misc.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ScrollView
import android.widget.Switch
import com.cyvedor.pictapgo.R
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.checkedChanges
import io.reactivex.Observable
import kotterknife.bindView

class SettingsView(context: Context, attributeSet: AttributeSet) : ScrollView(context, attributeSet) {
    private val clearFavorites: Button by bindView(R.id.settings_clear_favorites)
    private val deleteAllRecipes: Button by bindView(R.id.settings_delete_all_recipes)
    private val clearHistory: Button by bindView(R.id.settings_clear_history)
    private val clearMostUsed: Button by bindView(R.id.settings_clear_most_used)
    private val resetHelp: Button by bindView(R.id.settings_reset_help)
    private val resetEverything: Button by bindView(R.id.settings_reset_everything)
    private val backgroundSwitch: Switch by bindView(R.id.settings_background_switch)

    /**
     * Built once, on first read. NONE skips locking, so events must first be read from a single
     * thread, normally the main one.
     */
    val events: Observable<SettingsEvent> by lazy(LazyThreadSafetyMode.NONE) {
        // mergeArray passes events from all seven sources in the order they arrive. None of them
        // completes on its own, so the stream runs until it is disposed.
        Observable.mergeArray(
                clearFavorites.clicks().map { SettingsEvent.ClearFavoritesClicked },
                deleteAllRecipes.clicks().map { SettingsEvent.DeleteAllRecipesClicked },
                clearHistory.clicks().map { SettingsEvent.ClearHistoryClicked },
                clearMostUsed.clicks().map { SettingsEvent.ClearMostUsedClicked },
                resetHelp.clicks().map { SettingsEvent.ResetHelpClicked },
                resetEverything.clicks().map { SettingsEvent.ResetEverythingClicked },
                backgroundSwitch.checkedChanges().skipInitialValue().map { checked -> SettingsEvent.BackgroundSwitchChanged(checked) }
        )
    }

    fun render(state: SettingsState) {
        when (state) {
            is SettingsState.BackgroundSwitchState -> {
                // Setting isChecked to a different value fires the switch's change listener. A
                // render that flips the switch therefore also emits BackgroundSwitchChanged to any
                // subscriber, even though skipInitialValue dropped the value sent on subscribe.
                backgroundSwitch.isChecked = state.backgroundSetting
            }
        }
    }

}
