package com.cyvedor.pictapgo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.BaseActivity
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.InputStream

/** The device and the user the tests share: a gallery, the app started from the launcher, taps on its screens. */
internal object Screens {

    val editor get() = PicTapGoApp.instance.domainProvider.editDomain

    /** Prepares the device and fills its gallery with the photos [write] leaves in DCIM, oldest first, a day apart. */
    fun fillGallery(write: (dcim: File) -> List<File> = { listOf(AppDriver.writePhoto(File(it, "Camera/photo.jpg"), 640, 480, Color.RED)) }): List<File> {
        AppDriver.prepareDevice()
        val root = File(Environment.getExternalStorageDirectory(), "DCIM")
        val photos = write(root)
        photos.forEachIndexed { i, photo -> photo.setLastModified(1_600_000_000_000L + i * 86_400_000L) }
        MediaStoreProvider.install(root)
        return photos
    }

    /** Three photos, oldest first: Camera/one (40x30), Holiday/two (50x20), Camera/three (30x40). */
    fun fillAlbums() = fillGallery { root ->
        listOf(AppDriver.writePhoto(File(root, "Camera/one.jpg"), 40, 30, Color.RED), AppDriver.writePhoto(File(root, "Holiday/two.jpg"), 50, 20, Color.GREEN),
                AppDriver.writePhoto(File(root, "Camera/three.jpg"), 30, 40, Color.BLUE))
    }

    /** Storage granted before the app starts, as after an earlier run. */
    fun grantStorage() = shadowOf(PicTapGoApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Starts the app from the launcher and answers its storage request as [answerStorage] does. */
    fun start(grant: Boolean = true, rationale: Boolean = true): MainActivity =
            answerStorage(AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent()), grant, rationale)

    /** Answers a starting screen's storage request (a refusal may be asked again when rationale holds) and closes the welcome. */
    fun <T : Activity> answerStorage(activity: T, grant: Boolean = true, rationale: Boolean = true): T {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, rationale)
        AppDriver.answerPermissionRequest(activity, grant)
        if (grant) AppDriver.idleUntil { activity.findViewById<View>(R.id.home_recycler_view).isShown }
        AppDriver.runFor(500)
        closeDialog(activity)
        return activity
    }

    /** A gallery of one 640x480 photo, opened in the editor from the launcher start. */
    fun edit(): MainActivity {
        fillGallery()
        return start().also { openEditor(it) }
    }

    /** On Home, opens the grid's newest photo full screen and taps Edit; the editor is then on top. */
    fun tapEdit(activity: Activity) {
        tapItem(activity, R.id.home_recycler_view, 0)
        closeDialog(activity)
        tap(activity, R.id.full_screen_edit)
        AppDriver.idleUntil { top(activity) is EditController }
    }

    /** [tapEdit], then waits until the editor shows the photo and closes its first-visit tip. */
    fun openEditor(activity: Activity) {
        tapEdit(activity)
        AppDriver.idleUntil { activity.findViewById<View>(R.id.edit_go).isEnabled && activity.findViewById<View>(R.id.edit_preview_image).isShown }
        closeDialog(activity)
    }

    fun closeDialog(activity: Activity) {
        AppDriver.idle()
        AppDriver.showingDialog(activity)?.dismiss()
    }

    fun top(activity: Activity): Controller = (activity as BaseActivity).router!!.backstack.last().controller()

    /** Taps the views with these ids in turn, each time letting the app run its screen changes. */
    fun tap(activity: Activity, vararg ids: Int) = ids.forEach {
        activity.findViewById<View>(it).performClick()
        AppDriver.runFor(400)
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The item at position of a list or grid, laying the list out first if it is not yet. */
    fun listItem(activity: Activity, listId: Int, position: Int): View {
        val list = activity.findViewById<RecyclerView>(listId)
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
        }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the item at position of a list or grid, letting the app run the screen change. */
    fun tapItem(activity: Activity, listId: Int, position: Int) {
        listItem(activity, listId, position).performClick()
        AppDriver.runFor(500)
    }

    /** The activities the app asked to start since the last call. */
    fun startedActivities(): List<Intent> = generateSequence { AppDriver.nextStartedActivity() }.toList()

    /** Waits until the app starts an activity with this action and returns its intent. */
    fun awaitStarted(action: String): Intent {
        var found: Intent? = null
        AppDriver.idleUntil { found = startedActivities().lastOrNull { it.action == action }; found != null }
        return found!!
    }

    /** The intent the app started for a result with this action (a permission request, the camera). */
    fun startedForResult(activity: Activity, action: String): Intent? {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (started.intent.action == action) return started.intent
        }
    }

    /** Waits until [actual] gives [expected]; fails showing the last value if it does not in time. */
    fun <T> awaitEquals(expected: T, actual: () -> T) {
        try {
            AppDriver.idleUntil { actual() == expected }
        } catch (e: AssertionError) {
            assertEquals(expected, actual())
        }
    }

    // The editor's lists: filters and My Style.

    /** Taps a filter of the All tab and waits until it is the last step. */
    fun applyFilter(activity: Activity, title: String) {
        tap(activity, R.id.folder_bar_section_filters_layout, R.id.folder_bar_filter_type_all_layout)
        val count = editor.history.steps.size
        item(activity, title).performClick()
        AppDriver.idleUntil { editor.history.steps.size == count + 1 && activity.findViewById<View>(R.id.edit_preview_image).isShown }
        closeDialog(activity)
    }

    fun steps() = editor.history.steps.map { it.getName() }

    private fun titleOf(item: View) = item.findViewById<TextView>(R.id.processing_preview_title)?.text?.toString()
            // A pack banner is its art, named by its description.
            ?: (item as ViewGroup).getChildAt(0).contentDescription.toString()

    /** Scrolls through the list, handing each shown item to [visit] until it returns true. */
    private fun scroll(activity: Activity, visit: (View) -> Boolean) {
        val rv = activity.findViewById<RecyclerView>(R.id.edit_recycler_view)
        AppDriver.idleUntil { rv.childCount > 0 || activity.findViewById<View>(R.id.edit_empty_text).isShown }
        var position = 0
        while (position < rv.adapter!!.itemCount) {
            rv.scrollToPosition(position)
            AppDriver.idle()
            val children = (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) >= position }
            if (children.any(visit)) return
            position = children.maxOf { rv.getChildAdapterPosition(it) } + 1
        }
    }

    /** Every title of the list in order, banners included. */
    fun titles(activity: Activity): List<String> = ArrayList<String>().also { titles -> scroll(activity) { titles += titleOf(it); false } }

    /** The list item titled [title], scrolled into view. */
    fun item(activity: Activity, title: String): View {
        var found: View? = null
        scroll(activity) { item -> (titleOf(item) == title).also { if (it) found = item } }
        return found ?: throw AssertionError("No item $title")
    }

    fun longPress(activity: Activity, title: String) {
        item(activity, title).performLongClick()
        AppDriver.idle()
    }

    // The Go screen.

    /** Taps Go and waits for the final image and its share grid. */
    fun go(activity: Activity) {
        activity.findViewById<View>(R.id.edit_go).performClick()
        AppDriver.idleUntil { activity.findViewById<View>(R.id.go_progress_bar)?.isShown == false }
        closeDialog(activity)
    }

    private fun shareItems(activity: Activity): List<View> {
        val grid = activity.findViewById<RecyclerView>(R.id.go_share_options)
        return List(grid.childCount) { grid.getChildAt(it) }
    }

    fun shareTitles(activity: Activity) = shareItems(activity).map { it.findViewById<TextView>(R.id.share_adapter_item_title).text.toString() }

    fun shareItem(activity: Activity, title: Int): View =
            shareItems(activity).first { it.findViewById<TextView>(R.id.share_adapter_item_title).text == activity.getString(title) }

    fun tapShareItem(activity: Activity, title: Int) {
        shareItem(activity, title).performClick()
        AppDriver.idle()
    }

    /** Width and height of a JPEG, or null when it does not decode as one. */
    fun jpegSize(input: InputStream): Pair<Int, Int>? = input.use {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(it, null, options)
        if (options.outMimeType == "image/jpeg") Pair(options.outWidth, options.outHeight) else null
    }

    // Dialogs.

    fun dialog(activity: Activity) = AppDriver.showingDialog(activity) as AlertDialog

    fun dialogTexts(activity: Activity) = AppDriver.visibleTexts(AppDriver.showingDialog(activity)!!.window!!.decorView)

    /** Presses a button of the dialog showing over the activity. */
    fun press(activity: Activity, button: Int) {
        when (val shown = AppDriver.showingDialog(activity)) {
            is AlertDialog -> shown.getButton(button)
            else -> (shown as android.app.AlertDialog).getButton(button)
        }.performClick()
        AppDriver.runFor(100)
    }

    /** Picks a line of the long-press menu shown over the list. */
    fun choose(activity: Activity, line: Int) {
        dialog(activity).listView.performItemClick(null, line, line.toLong())
        AppDriver.runFor(100)
    }

    /** One finger touching the view at x, half way down. */
    fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.height / 2f, 0))
        AppDriver.idle()
    }
}
