/*
 * Renders each state by casting the held view to ShareView; a view of any other type throws
 * ClassCastException.
 */
package com.cyvedor.pictapgo.ui.go.share

import android.view.View
import io.reactivex.functions.Consumer

internal class ShareStateConsumer(private val view: View) : Consumer<ShareState> {
    override fun accept(state: ShareState) {
        (view as ShareView).render(state)
    }
}
