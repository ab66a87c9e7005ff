/*
 * Events from the full-screen view: back press, image shown at a position, and edit request.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

import android.net.Uri

sealed class FullScreenEvent {
  object BackPressed : FullScreenEvent()

  data class NewImageShown(val position: Int, val uri: Uri) : FullScreenEvent()

  data class Edit(val uri: Uri) : FullScreenEvent()
}
