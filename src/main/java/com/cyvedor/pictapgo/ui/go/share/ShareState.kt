/*
 * Holds the share screen's two states, loading and loaded, which carry the same four fields, plus
 * a helper that reads the take-photo flag.
 */
package com.cyvedor.pictapgo.ui.go.share

sealed class ShareState {

  data class Loading(
      val solidBackground: Boolean,
      val showSaveRecipe: Boolean,
      val shareItems: List<ShareAdapter.ShareItem>,
      val isTakePhoto: Boolean) : ShareState()

  data class Loaded(
      val solidBackground: Boolean,
      val showSaveRecipe: Boolean,
      val shareItems: List<ShareAdapter.ShareItem>,
      val isTakePhoto: Boolean) : ShareState()

  companion object {
    /**
     * Reads the flag from either state; a null receiver gives false.
     */
    fun ShareState?.isTakePhotoState() = when (this) {
      is ShareState.Loading -> this.isTakePhoto
      is ShareState.Loaded -> this.isTakePhoto
      else -> false
    }
  }
}
