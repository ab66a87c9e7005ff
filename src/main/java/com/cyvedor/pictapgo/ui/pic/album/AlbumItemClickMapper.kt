package com.cyvedor.pictapgo.ui.pic.album

import io.reactivex.functions.Function

/**
 * Wraps the clicked item's string in an AlbumEvent.SelectAlbum.
 */
internal object AlbumItemClickMapper : Function<String, AlbumEvent> {
    override fun apply(bucketId: String): AlbumEvent = AlbumEvent.SelectAlbum(bucketId)
}
