/*
 * Layout for the settings section's navigation bar: a back label and three icon buttons. Their
 * clicks are mapped to SettingsEvent values and merged into one stream that the controller
 * subscribes to. applyState tints the icon of the current screen with the accent color and the
 * other icons with the text color. The view only emits events and paints state; the controller
 * decides which screen to show.
 */
package com.cyvedor.pictapgo.ui.misc

import android.content.Context
import android.content.res.ColorStateList
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.ImageViewCompat
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.TextView
import kotterknife.bindView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.getContextColor
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import kotlin.LazyThreadSafetyMode.NONE

class SettingsSectionView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

  private val back: TextView by bindView(R.id.settings_section_back)
  private val settings: ImageButton by bindView(R.id.settings_section_nav_settings)
  private val help: ImageButton by bindView(R.id.settings_section_nav_help)
  private val about: ImageButton by bindView(R.id.settings_section_nav_about)

  /**
   * Built on first access with no synchronization, so it must be read on one thread. The merge is
   * created once per view, and each subscription to it subscribes to all four click sources.
   */
  val events: Observable<SettingsEvent> by lazy(NONE) {
    Observable.merge(
        back.clicks().map(BackClickMapper),
        settings.clicks().map(SettingsClickMapper),
        help.clicks().map(HelpClickMapper),
        about.clicks().map(AboutClickMapper)
    )
  }

  // Highlights the navigation icon of the screen that is shown
  fun applyState(state: SettingsState) {
    // All three icons start at the text color. The branch below swaps exactly one of them to the
    // accent color; for HelpScreen, help becomes accent while settings and about stay
    // text-colored.
    var settingsColor = ColorStateList.valueOf(getContextColor(R.color.text_color))
    var helpColor = ColorStateList.valueOf(getContextColor(R.color.text_color))
    var aboutColor = ColorStateList.valueOf(getContextColor(R.color.text_color))

    // The when is exhaustive over the three singleton states, so every call highlights one icon.
    when (state) {
      SettingsState.SettingsScreen -> {
        val accentColor = ColorStateList.valueOf(getContextColor(R.color.colorAccent))
        settingsColor = accentColor
      }
      SettingsState.HelpScreen -> {
        val accentColor = ColorStateList.valueOf(getContextColor(R.color.colorAccent))
        helpColor = accentColor
      }
      SettingsState.AboutScreen -> {
        val accentColor = ColorStateList.valueOf(getContextColor(R.color.colorAccent))
        aboutColor = accentColor
      }
    }

    // Tints are set on all three icons on every call, so a previous highlight is always
    // overwritten. The back label is never tinted.
    ImageViewCompat.setImageTintList(settings, settingsColor)
    ImageViewCompat.setImageTintList(help, helpColor)
    ImageViewCompat.setImageTintList(about, aboutColor)
  }
}
