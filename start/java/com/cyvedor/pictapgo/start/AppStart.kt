package com.cyvedor.pictapgo.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.TakePhotoActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app under Robolectric, its host here (README: "Starting the app"). By default it
 * launches MainActivity by the launcher intent; -Dstart.send=FILE or -Dstart.view=FILE hand it a
 * file as another app would, and -Dstart.capture=OUT asks TakePhotoActivity for a photo written to
 * OUT. -Dstart.pictures=DIR fills the device's gallery from a folder of pictures. The user grants
 * the permissions the app asks for (-Dstart.deny=true refuses them). For each screen shown it
 * writes a PNG of the window into target/start/ and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private val out = File(System.getProperty("start.out") ?: "target/start")
    private var shots = 0
    private var lastScreen = ""

    @Test
    fun start() {
        AppDriver.prepareDevice()
        val pictures = System.getProperty("start.pictures")
        if (pictures != null) MediaStoreProvider.install(File(pictures)) else MediaStoreProvider.install()
        val granted = System.getProperty("start.deny") != "true"
        val seconds = (System.getProperty("start.seconds") ?: "3").toLong()

        var activity: Activity = startingActivity()
        show(activity)
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            while (AppDriver.answerPermissionRequest(activity, granted)) AppDriver.idle()
            AppDriver.runFor(200)
            show(activity)
            val next = AppDriver.nextStartedActivity() ?: continue
            val component = next.component
            if (component != null && component.packageName == activity.packageName) {
                AppDriver.runFor(LAST_LOOK_MS)
                show(activity, lastLook = true)
                println("The app starts ${component.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                activity = AppDriver.launch(Class.forName(component.className) as Class<Activity>, next)
                show(activity)
            } else if (next.action != "android.content.pm.action.REQUEST_PERMISSIONS") {
                println("The app asks another app: $next")
            }
        }
        show(activity)
        println("Screens written to ${out.absolutePath}")
    }

    private fun startingActivity(): Activity {
        System.getProperty("start.capture")?.let { output ->
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(output)))
            return AppDriver.launch(TakePhotoActivity::class.java, intent)
        }
        val send = System.getProperty("start.send")
        val view = System.getProperty("start.view")
        val intent = when {
            send != null -> AppDriver.sendIntent(File(send), mimeType(send))
            view != null -> AppDriver.viewIntent(File(view), mimeType(view))
            else -> AppDriver.launcherIntent()
        }
        return AppDriver.launch(MainActivity::class.java, intent)
    }

    private fun mimeType(path: String): String = when (val ext = path.substringAfterLast('.').lowercase()) {
        "ptgr" -> "application/pictapgo-recipe"
        "ptgrp" -> "application/pictapgo-recipe-pack"
        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /**
     * Saves and prints the screen when it changed since the last one shown. For its last look before
     * the app moves on, an unchanged screen is saved again under its own file, without printing.
     */
    private fun show(activity: Activity, lastLook: Boolean = false) {
        val name = activity.javaClass.simpleName
        val window = activity.window.decorView
        val dialog = AppDriver.showingDialog(activity)?.window?.decorView
        val texts = AppDriver.visibleTexts(window)
        val dialogTexts = dialog?.let { AppDriver.visibleTexts(it) }
        val screen = "$name $texts $dialogTexts"
        val changed = screen != lastScreen
        if (!changed && !lastLook) return
        lastScreen = screen
        if (changed) shots++
        val file = File(out, "%02d-%s.png".format(shots, name))
        AppDriver.screenshot(window, file)
        if (changed) println("Screen ${file.name}: ${texts.joinToString(" | ")}")
        if (dialog != null) {
            val dialogFile = File(out, "%02d-%s-dialog.png".format(shots, name))
            AppDriver.screenshot(dialog, dialogFile)
            if (changed) println("Dialog ${dialogFile.name}: ${dialogTexts!!.joinToString(" | ")}")
        }
    }

    private companion object {
        /** How long a screen goes on drawing while the next one opens, in the app's own time. */
        const val LAST_LOOK_MS = 2000L
    }
}
