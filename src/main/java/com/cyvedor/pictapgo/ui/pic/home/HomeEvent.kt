/*
 * User actions emitted by HomeView; SelectPhoto carries the tapped photo's index.
 */
package com.cyvedor.pictapgo.ui.pic.home

sealed class HomeEvent {
  object OpenGallery : HomeEvent()
  object ShowHelp : HomeEvent()
  object ShowEditor : HomeEvent()
  data class SelectPhoto(val index: Int) : HomeEvent()
  object TakePhoto : HomeEvent()
  object ShowAlbum : HomeEvent()
}
