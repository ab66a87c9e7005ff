package com.cyvedor.pictapgo.ui.pic

import android.Manifest
import android.app.AlertDialog
import android.graphics.Color
import android.os.Environment
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The device and user the browse-screen tests share: a gallery in two albums, a started app. */
internal object PicScreens {

    /** Three photos, oldest first: Camera/one (40x30), Holiday/two (50x20), Camera/three (30x40). */
    fun fillGallery(): List<File> {
        AppDriver.prepareDevice()
        val root = File(Environment.getExternalStorageDirectory(), "DCIM")
        val photos = listOf(
                AppDriver.writePhoto(File(root, "Camera/one.jpg"), 40, 30, Color.RED),
                AppDriver.writePhoto(File(root, "Holiday/two.jpg"), 50, 20, Color.GREEN),
                AppDriver.writePhoto(File(root, "Camera/three.jpg"), 30, 40, Color.BLUE))
        photos.forEachIndexed { i, photo -> photo.setLastModified(1_600_000_000_000L + i * 86_400_000L) }
        MediaStoreProvider.install(root)
        return photos
    }

    /**
     * Starts the app from the launcher and answers its first storage request; a refusal may be
     * asked again when rationale holds. The welcome dialog is closed with its button.
     */
    fun start(grantStorage: Boolean = true, rationale: Boolean = true): MainActivity {
        val main = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, rationale)
        AppDriver.answerPermissionRequest(main, grantStorage)
        if (grantStorage) AppDriver.idleUntil { main.findViewById<View>(R.id.home_recycler_view).isShown }
        settle()
        AppDriver.showingDialog(main)?.let { (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        settle()
        return main
    }

    /** Lets background work finish and screen changes (animations, posted work) run their course. */
    fun settle(ms: Long = 1000) {
        repeat((ms / 50).toInt()) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun top(main: MainActivity): Controller = main.router!!.backstack.last().controller()

    fun click(main: MainActivity, id: Int) {
        main.findViewById<View>(id).performClick()
        settle()
    }

    /** Taps the grid or list item at position, laying the list out first if it is not yet. */
    fun clickItem(main: MainActivity, listId: Int, position: Int) {
        item(main, listId, position).performClick()
        settle()
    }

    fun item(main: MainActivity, listId: Int, position: Int): View {
        val list = main.findViewById<RecyclerView>(listId)
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
        }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(main: MainActivity, id: Int): String = main.findViewById<TextView>(id).text.toString()

    /** The activities the app started (not for a result) since the last call. */
    fun startedActivities(): List<Intent> = generateSequence { AppDriver.nextStartedActivity() }.toList()

    /** The intent the app started for a result with this action (a permission request, the camera). */
    fun startedForResult(main: MainActivity, action: String): Intent? {
        while (true) {
            val started = shadowOf(main).nextStartedActivityForResult ?: return null
            if (started.intent.action == action) return started.intent
        }
    }
}
