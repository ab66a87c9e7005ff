/*
 * Events the album view emits: going back, opening edit, or choosing an album by bucket id.
 */
package com.cyvedor.pictapgo.ui.pic.album

sealed class AlbumEvent {

    object BackEvent : AlbumEvent()

    object EditEvent : AlbumEvent()

    data class SelectAlbum(val bucketId: String) : AlbumEvent()
}
