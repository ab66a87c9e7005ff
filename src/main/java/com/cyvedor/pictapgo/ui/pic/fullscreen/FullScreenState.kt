/*
 * Render states for the full-screen view; both carry type, index and bucket, so indexOf reads the
 * index whichever state is current.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

sealed class FullScreenState {
  data class Loading(
      val type: Int,
      val index: Int,
      val bucketId: String
  ) : FullScreenState()

  data class Loaded(
      val size: String,
      val date: String,
      val type: Int,
      val index: Int,
      val bucketId: String
  ) : FullScreenState()

  companion object {
    fun indexOf(state: FullScreenState): Int {
      return when (state) {
        is Loading -> state.index
        is Loaded -> state.index
      }
    }
  }
}
