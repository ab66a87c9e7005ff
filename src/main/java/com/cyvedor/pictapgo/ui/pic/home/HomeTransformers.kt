/*
 * Turns each EditResult into the HomeViewState that HomeView renders. Because when is used as an
 * expression, every EditResult subtype must map to a state. Both Loaded branches pass
 * editDomainHasImage as enableTap.
 */
package com.cyvedor.pictapgo.ui.pic.home

import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.EditResult
import io.reactivex.ObservableTransformer

val transformer: ObservableTransformer<EditResult, HomeViewState> = ObservableTransformer { results ->
  results.map { result ->
    when (result) {
      is EditResult.StoragePermissionRequired -> {
        // Both texts follow one flag. With shouldShowRationale true, the user gets the storage
        // message with grant_permission; with false, the settings message with go_to_settings.
        val message = if (result.shouldShowRationale)
          R.string.permission_required_storage_message
        else
          R.string.permission_required_storage_settings_message

        val grant = if (result.shouldShowRationale)
          R.string.grant_permission
        else
          R.string.go_to_settings

        HomeViewState.StoragePermissionNeeded(message, grant)
      }
      is EditResult.CameraPermissionBlocked -> HomeViewState.Loaded(showCameraButton = false, enableTap = result.editDomainHasImage)
      is EditResult.Idle -> HomeViewState.Loaded(result.editDomainHasImage)
    }
  }
}
