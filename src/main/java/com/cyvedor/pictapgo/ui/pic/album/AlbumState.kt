/*
 * The only state the album view renders; AlbumController fills enableTap from the edit domain's
 * pending state.
 */
package com.cyvedor.pictapgo.ui.pic.album

sealed class AlbumState {

    data class Loaded(val enableTap: Boolean) : AlbumState()

}
