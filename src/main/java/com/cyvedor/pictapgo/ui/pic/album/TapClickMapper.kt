/*
 * Turns each tap button click into the single EditEvent value.
 */
package com.cyvedor.pictapgo.ui.pic.album

import io.reactivex.functions.Function

internal object TapClickMapper : Function<Unit, AlbumEvent> {
    override fun apply(click: Unit): AlbumEvent = AlbumEvent.EditEvent
}
