package com.cyvedor.pictapgo.start

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Plays the device and the user around the running app under Robolectric, for the start command
 * and the tests: launches activities by intent, lets the main looper and the app's background work
 * run, answers permission requests, follows activities the app starts, and reads or saves what a
 * screen shows.
 */
object AppDriver {

    /** Public folders lie inside external storage, as on a device, and the file provider sees them. */
    fun prepareDevice() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        forgetFileProviderRoots()
    }

    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(activityClass, intent).setup().get()

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(PicTapGoApp.instance, "com.cyvedor.pictapgo.ui.MainActivity")

    /** Runs what is due on the main looper now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the app's clock on by ms milliseconds, a frame at a time, letting background work run
     * between frames, so that frames, animations and delayed work run as on a device.
     */
    fun runFor(ms: Long) = repeat(maxOf(1, (ms / 16).toInt())) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(8)
    }

    /** Lets the app run until the condition holds; fails after maxMs. */
    fun idleUntil(maxMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + maxMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("The app did not reach the expected state in time")
            Thread.sleep(10)
        }
    }

    /**
     * Answers the app's pending permission requests as a user would in the system dialog. Returns
     * false when nothing was asked.
     */
    fun answerPermissionRequest(activity: Activity, granted: Boolean): Boolean {
        val shadow = shadowOf(activity)
        var started = shadow.nextStartedActivityForResult ?: return false
        while (started.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") {
            started = shadow.nextStartedActivityForResult ?: return false
        }
        val names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        if (granted) shadowOf(PicTapGoApp.instance).grantPermissions(*names)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return true
    }

    /** The next activity the app asked to start, or null. */
    fun nextStartedActivity(): Intent? = shadowOf(PicTapGoApp.instance).nextStartedActivity

    /** The dialogs showing over the activity, the latest last. */
    fun showingDialogs(activity: Activity): List<Dialog> = ShadowDialog.getShownDialogs().filter { dialog ->
        var context = dialog.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        dialog.isShowing && context === activity
    }

    /** The latest dialog showing over the activity, if any. */
    fun showingDialog(activity: Activity): Dialog? = showingDialogs(activity).lastOrNull()

    /** The text of the snackbar the activity shows, waiting up to maxMs for one to show. */
    fun snackbarText(activity: Activity, maxMs: Long = 10000): String {
        var text: TextView? = null
        idleUntil(maxMs) { text = activity.window.decorView.findViewById(android.support.design.R.id.snackbar_text); text != null }
        return text!!.text.toString()
    }

    /** SEND as the system delivers it from another app: the file's stream in EXTRA_STREAM, mirrored into ClipData. */
    fun sendIntent(file: File, type: String): Intent = Intent(Intent.ACTION_SEND).setType(type)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).also { it.clipData = ClipData.newRawUri("", Uri.fromFile(file)) }

    /** VIEW of a file, as a file manager opens it with the app. */
    fun viewIntent(file: File, type: String): Intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)

    /** The texts a user can see in a view tree, in drawing order. */
    fun visibleTexts(root: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return texts
    }

    /** Draws a window's views as the user sees them and saves them as a PNG. */
    fun screenshot(root: View, file: File) {
        val width = if (root.width > 0) root.width else 1080
        val height = if (root.height > 0) root.height else 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLACK)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Writes a JPEG photo of one colour, as a camera or another app would leave it. */
    fun writePhoto(file: File, width: Int, height: Int, color: Int): File {
        file.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    /**
     * Makes the support FileProvider read its roots again from this run's storage folders. It keeps
     * them in a static cache that outlives a test under Robolectric, while each test gets new
     * folders, so a later test's files would lie outside every root ("Failed to find configured root").
     */
    private fun forgetFileProviderRoots() {
        val field = android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache")
        field.isAccessible = true
        val cache = field.get(null) as MutableMap<*, *>
        synchronized(cache) { cache.clear() }
    }
}
