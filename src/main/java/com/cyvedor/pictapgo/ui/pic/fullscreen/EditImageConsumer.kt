/*
 * Records an analytics new-image action with the photo path for each event; the edit pipeline uses
 * it as a side effect.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

import com.cyvedor.pictapgo.crop.EditEvent
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import io.reactivex.functions.Consumer

internal object EditImageConsumer : Consumer<EditEvent.NewImage> {
  override fun accept(t: EditEvent.NewImage) {
    AnalyticsTracker.trackEvent(Action.NewImage(t.photoPath))
  }
}
