package com.cyvedor.pictapgo.ui.pic.singlealbum

/**
 * Events the single album screen emits; SelectPhoto's index is not range-checked here.
 */
sealed class AlbumEvent {
    data class SelectPhoto(val index: Int) : AlbumEvent()
    object Cancel: AlbumEvent()
    object Retry: AlbumEvent()
}
