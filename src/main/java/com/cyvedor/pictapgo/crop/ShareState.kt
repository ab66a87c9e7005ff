/*
 * ShareState describes the share screen as one of three cases: loading started, loaded, or idle.
 * StartLoading and Loaded carry the same three values and compare by value, so two instances of
 * one case are equal when both flags match and the item lists are equal. Idle carries nothing.
 * isInCameraRoll reads the flag from whichever case it is given.
 */
package com.cyvedor.pictapgo.crop

import com.cyvedor.pictapgo.ui.go.share.ShareAdapter

sealed class ShareState {
  class StartLoading(
      val showSaveRecipe: Boolean,
      val shareItems: List<ShareAdapter.ShareItem>,
      val inCameraRoll: Boolean
  ) : ShareState() {

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // A Loaded with the same values is never equal to a StartLoading, because the type check
      // comes first.
      if (other !is StartLoading) return false

      if (showSaveRecipe != other.showSaveRecipe) return false
      // List equality compares element by element, so ShareItem's own equals decides this.
      if (shareItems != other.shareItems) return false
      if (inCameraRoll != other.inCameraRoll) return false

      return true
    }

    override fun hashCode(): Int {
      // Each boolean counts as 1 or 0 and is folded in with the multiplier 31; true, a list
      // hashing to 5, and false give (1*31+5)*31+0 = 1116.
      var result = if (showSaveRecipe) 1 else 0
      result = 31 * result + shareItems.hashCode()
      result = 31 * result + if (inCameraRoll) 1 else 0
      return result
    }

    override fun toString(): String {
      return "StartLoading(showSaveRecipe=$showSaveRecipe, shareItems=$shareItems, inCameraRoll=$inCameraRoll)"
    }
  }

  class Loaded(
      val showSaveRecipe: Boolean,
      val shareItems: List<ShareAdapter.ShareItem>,
      val inCameraRoll: Boolean
  ) : ShareState() {

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Loaded) return false

      if (showSaveRecipe != other.showSaveRecipe) return false
      if (shareItems != other.shareItems) return false
      if (inCameraRoll != other.inCameraRoll) return false

      return true
    }

    override fun hashCode(): Int {
      var result = if (showSaveRecipe) 1 else 0
      result = 31 * result + shareItems.hashCode()
      result = 31 * result + if (inCameraRoll) 1 else 0
      return result
    }

    override fun toString(): String {
      return "Loaded(showSaveRecipe=$showSaveRecipe, shareItems=$shareItems, inCameraRoll=$inCameraRoll)"
    }
  }

  object Idle : ShareState()

  companion object {
    fun isInCameraRoll(result: ShareState) = when (result) {
      is StartLoading -> result.inCameraRoll
      is Loaded -> result.inCameraRoll
      // Idle is never in the camera roll.
      Idle -> false
    }
  }
}
