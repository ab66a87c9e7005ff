/*
 * Turns each click on the back label into the back event.
 */
package com.cyvedor.pictapgo.ui.misc

import io.reactivex.functions.Function

internal object BackClickMapper : Function<Unit, SettingsEvent> {
  override fun apply(it: Unit): SettingsEvent = SettingsEvent.BackEvent
}
