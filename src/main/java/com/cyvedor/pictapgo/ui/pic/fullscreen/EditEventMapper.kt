/*
 * Converts a full-screen edit event into a new-image event carrying the URI's path.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

import com.cyvedor.pictapgo.crop.EditEvent

internal object EditEventMapper {
  fun mapEditEvent(event: FullScreenEvent.Edit): EditEvent.NewImage {
    return EditEvent.NewImage(event.uri.path!!)
  }
}
