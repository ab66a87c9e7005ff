/*
 * Turns a gallery-save tap into the save-image action. While mapping it shows a long snackbar on
 * the given view and logs a gallery share, then returns PhotoAction.SaveImage for the store's
 * action stream.
 */
package com.cyvedor.pictapgo.ui.go.share

import android.support.design.widget.Snackbar
import android.view.View
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.PhotoAction
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.GallerySaveEvent
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.ShareType
import io.reactivex.functions.Function

internal class GallerySaveMapper(private val view: View) : Function<GallerySaveEvent, PhotoAction.SaveImage> {
    override fun apply(it: GallerySaveEvent): PhotoAction.SaveImage {
        Snackbar.make(view, R.string.saved_to_gallery, Snackbar.LENGTH_LONG).show()
        AnalyticsTracker.trackEvent(Action.Share(ShareType.GALLERY))
        return PhotoAction.SaveImage
    }
}
