/*
 * Predicate that passes every event except back, before screen mapping.
 */
package com.cyvedor.pictapgo.ui.misc

import io.reactivex.functions.Predicate

internal object NotBackFilter : Predicate<SettingsEvent> {
  /**
   * Identity comparison works because BackEvent is a singleton object.
   */
  override fun test(event: SettingsEvent): Boolean = event !== SettingsEvent.BackEvent
}
