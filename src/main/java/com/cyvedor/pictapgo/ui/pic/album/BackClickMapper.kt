/*
 * Turns each back button click into the single BackEvent value.
 */
package com.cyvedor.pictapgo.ui.pic.album

import io.reactivex.functions.Function

internal object BackClickMapper : Function<Unit, AlbumEvent> {
    override fun apply(click: Unit): AlbumEvent = AlbumEvent.BackEvent
}
