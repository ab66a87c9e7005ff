/*
 * Holds a single album's state; only Loaded exists, so bucketIdOf always returns its bucketId.
 */
package com.cyvedor.pictapgo.ui.pic.singlealbum

sealed class AlbumState {
    data class Loaded(val enableTap: Boolean, val bucketId: String): AlbumState()

    companion object {
        fun bucketIdOf(state: AlbumState): String = when(state) {
            is Loaded -> state.bucketId
        }
    }
}
