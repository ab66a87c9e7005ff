package com.cyvedor.pictapgo.ui.go

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.start.AppDriver
import java.io.InputStream

/** The user the Go tests share: picks the gallery's one photo, edits it, taps Go. */
internal object GoScreens {

    /** One 640x480 photo, larger than the editor's 320-pixel working copy. */
    fun fillGallery() {
        AppDriver.prepareDevice()
        val root = java.io.File(Environment.getExternalStorageDirectory(), "DCIM")
        AppDriver.writePhoto(java.io.File(root, "Camera/photo.jpg"), 640, 480, Color.RED)
        MediaStoreProvider.install(root)
    }

    private fun dismissDialog(activity: Activity) {
        AppDriver.idle()
        AppDriver.showingDialog(activity)?.dismiss()
    }

    /** Grants storage, picks the photo on Home, opens it in the editor and taps the first filters. */
    fun pickAndEdit(activity: Activity, filters: Int) {
        AppDriver.answerPermissionRequest(activity, true)
        dismissDialog(activity)
        activity.findViewById<RecyclerView>(R.id.home_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        dismissDialog(activity)
        activity.findViewById<View>(R.id.full_screen_edit).performClick()
        AppDriver.idleUntil { activity.findViewById<View>(R.id.edit_go)?.isEnabled == true }
        tapFilters(activity, 0 until filters)
    }

    fun tapFilters(activity: Activity, positions: IntRange) {
        dismissDialog(activity)
        activity.findViewById<View>(R.id.folder_bar_section_filters_layout).performClick()
        val history = PicTapGoApp.instance.domainProvider.editDomain.history.steps
        for (i in positions) {
            val size = history.size
            dismissDialog(activity)
            activity.findViewById<RecyclerView>(R.id.edit_recycler_view).getChildAt(i).performClick()
            AppDriver.idleUntil { history.size == size + 1 }
        }
        dismissDialog(activity)
    }

    /** Taps Go and waits for the final image and its share grid. */
    fun go(activity: Activity) {
        activity.findViewById<View>(R.id.edit_go).performClick()
        AppDriver.idleUntil { activity.findViewById<View>(R.id.go_progress_bar)?.isShown == false }
        dismissDialog(activity)
    }

    fun shareItems(activity: Activity): List<View> {
        val grid = activity.findViewById<RecyclerView>(R.id.go_share_options)
        return List(grid.childCount) { grid.getChildAt(it) }
    }

    fun shareTitles(activity: Activity) =
            shareItems(activity).map { it.findViewById<TextView>(R.id.share_adapter_item_title).text.toString() }

    fun shareItem(activity: Activity, title: Int): View =
            shareItems(activity).first { it.findViewById<TextView>(R.id.share_adapter_item_title).text == activity.getString(title) }

    fun tapShareItem(activity: Activity, title: Int) {
        shareItem(activity, title).performClick()
        AppDriver.idle()
    }

    fun snackbar(activity: Activity): String? =
            activity.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

    /** Width and height of a JPEG, or null when it does not decode as one. */
    fun jpegSize(input: InputStream): Pair<Int, Int>? = input.use {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(it, null, options)
        if (options.outMimeType == "image/jpeg") Pair(options.outWidth, options.outHeight) else null
    }
}
