/*
 * Commands for the final-image store. UsePhoto holds its activity through a WeakReference, which
 * may be cleared before the action runs.
 */
package com.cyvedor.pictapgo.crop

import com.cyvedor.pictapgo.ui.TakePhotoActivity
import java.lang.ref.WeakReference

sealed class PhotoAction {
    object RenderFinalImage : PhotoAction()
    object Dismiss : PhotoAction()
    object SaveImage : PhotoAction()
    data class UsePhoto(val activityRef: WeakReference<TakePhotoActivity>) : PhotoAction()
}
