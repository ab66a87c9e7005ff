/*
 * What HomeView renders: a storage-permission prompt given as string resource ids, or the loaded
 * screen.
 */
package com.cyvedor.pictapgo.ui.pic.home

sealed class HomeViewState {
  data class StoragePermissionNeeded(val message: Int, val grant: Int) : HomeViewState()

  data class Loaded(
      val enableTap: Boolean,
      val showCameraButton: Boolean = true
  ) : HomeViewState()
}
