/*
 * Turns each click on the about icon into the about event.
 */
package com.cyvedor.pictapgo.ui.misc

import io.reactivex.functions.Function

internal object AboutClickMapper : Function<Unit, SettingsEvent> {
  override fun apply(it: Unit): SettingsEvent = SettingsEvent.AboutClick
}
