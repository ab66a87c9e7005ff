/*
 * A closed set of events: a photo picked by index, cancel, and show the editor.
 */
package com.cyvedor.pictapgo.ui.pic.singlealbum

sealed class SingleAlbumUiEvent {
    data class SelectPhoto(val index: Int) : SingleAlbumUiEvent()
    object Cancel: SingleAlbumUiEvent()
    object ShowEditor: SingleAlbumUiEvent()
}
