package com.cyvedor.pictapgo.ui.tap.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.crop.EditEvent as EditAction
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import java.io.File

/** The user of the edit screen: a photo opened in the editor as Home does, and the taps on it. */
internal object EditScreen {

    val PHOTO_COLOR = Color.rgb(200, 100, 50)

    val editor get() = PicTapGoApp.instance.domainProvider.editDomain

    /** Starts the app, grants storage and sends a photo to the editor the way Home does. */
    fun start(photo: (MainActivity) -> File): MainActivity {
        AppDriver.prepareDevice()
        MediaStoreProvider.install()
        val main = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        AppDriver.answerPermissionRequest(main, true)
        editor.actions.accept(EditAction.NewImage(photo(main).absolutePath))
        main.router!!.pushController(RouterTransaction.with(EditController()))
        return main
    }

    /** A 120x90 photo opened in the editor, the first-visit tip closed. */
    fun open(): MainActivity {
        val main = start { AppDriver.writePhoto(File(it.cacheDir, "photo.jpg"), 120, 90, PHOTO_COLOR) }
        AppDriver.idleUntil { main.findViewById<View>(R.id.edit_preview_image)?.isShown == true }
        AppDriver.showingDialog(main)?.dismiss()
        return main
    }

    /** Taps an unlocked filter of the Color tab and waits until it is the last step. */
    fun applyFilter(main: Activity, title: String) {
        tap(main, R.id.folder_bar_section_filters_layout, R.id.folder_bar_filter_type_color_layout)
        val count = editor.history.steps.size
        item(main, title).performClick()
        AppDriver.idleUntil { editor.history.steps.size == count + 1 && main.findViewById<View>(R.id.edit_preview_image).isShown }
        AppDriver.showingDialog(main)?.dismiss()
    }

    /** The activities the app asked to start since the last call. */
    fun started(): List<Intent> = generateSequence { AppDriver.nextStartedActivity() }.toList()

    fun tap(main: Activity, vararg ids: Int) = ids.forEach {
        main.findViewById<View>(it).performClick()
        AppDriver.idleFor(50)
    }

    private fun titleOf(item: View) = item.findViewById<TextView>(R.id.processing_preview_title)?.text?.toString()
            // A pack banner is its art, named by its description.
            ?: (item as ViewGroup).getChildAt(0).contentDescription.toString()

    /** Scrolls through the list, handing each shown item to [visit] until it returns true. */
    private fun scroll(main: Activity, visit: (View) -> Boolean) {
        val rv = main.findViewById<RecyclerView>(R.id.edit_recycler_view)
        AppDriver.idleUntil { rv.childCount > 0 || main.findViewById<View>(R.id.edit_empty_text).isShown }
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
    fun titles(main: Activity): List<String> = ArrayList<String>().also { titles -> scroll(main) { titles += titleOf(it); false } }

    /** The list item titled [title], scrolled into view. */
    fun item(main: Activity, title: String): View {
        var found: View? = null
        scroll(main) { item -> (titleOf(item) == title).also { if (it) found = item } }
        return found ?: throw AssertionError("No item $title")
    }

    fun steps() = editor.history.steps.map { it.getName() }

    fun dialog(main: Activity) = AppDriver.showingDialog(main) as AlertDialog

    fun dialogTexts(main: Activity) = AppDriver.visibleTexts(dialog(main).window!!.decorView)

    fun press(main: Activity, button: Int) {
        dialog(main).getButton(button).performClick()
        AppDriver.idleFor(100)
    }

    fun longPress(main: Activity, title: String) {
        item(main, title).performLongClick()
        AppDriver.idle()
    }

    /** Picks a line of the long-press menu shown over the list. */
    fun choose(main: Activity, line: Int) {
        dialog(main).listView.performItemClick(null, line, line.toLong())
        AppDriver.idleFor(100)
    }

    fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.height / 2f, 0))
        AppDriver.idle()
    }
}
