/*
 * Robolectric tests of the crop screen over a 960x480 photo split into four coloured quarters.
 * They cover the square preset with a quarter turn, the flips, the aspect slider with Cancel,
 * dragging and pinching, the angle dial with a double-tap reset, and restoring with no photo.
 * cropBox is read from the crop domain in the working copy's pixels, which are 480x240 here, as
 * assertInsideWorkingCopy shows. After Apply, the result is checked by sampling the centre of each
 * quarter of the editor's original bitmap.
 */
package com.cyvedor.pictapgo.ui.tap.crop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.bluelinelabs.conductor.RouterTransaction
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.editor
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.Screens.top
import com.cyvedor.pictapgo.crop.ProcessState
import com.cyvedor.pictapgo.data.transform.Box
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.ui.widget.AngleSelectionView
import com.cyvedor.pictapgo.ui.widget.CropRotateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class CropTest {
    /**
     * Getters are re-read on each use; main is set by openCrop or by the restore test before any
     * view is looked up.
     */
    private val cropBox get() = PicTapGoApp.instance.domainProvider.cropDomain.cropBox
    private lateinit var main: MainActivity
    private val preview get() = main.findViewById<CropRotateView>(R.id.crop_image_preview)
    private val dial get() = main.findViewById<AngleSelectionView>(R.id.crop_controls_angle_selection)

    /** The crop screen over a 960x480 photo in four colours from the gallery: red, blue above; green, yellow below. */
    private fun openCrop() {
        Screens.fillGallery { dcim ->
            val bitmap = Bitmap.createBitmap(960, 480, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            listOf(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW).forEachIndexed { i, colour ->
                canvas.drawRect(i % 2 * 480f, i / 2 * 240f, i % 2 * 480f + 480f, i / 2 * 240f + 240f, Paint().apply { color = colour })
            }
            val photo = File(dcim, "Camera/photo.png").apply { parentFile!!.mkdirs() }
            // PNG keeps the colours exact, so the sampled pixels compare equal.
            FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            listOf(photo)
        }
        main = Screens.start()
        Screens.openEditor(main)
        tap(main, R.id.edit_crop)
        AppDriver.idleUntil { main.findViewById<View>(R.id.crop_controls_crop_slider_layout)?.isShown == true }
    }

    private fun applyAndReturn(): Bitmap {
        // Subscribed before the tap and skipping the first emission, so only an ImageProcessed
        // state that comes after it counts.
        val remade = editor.viewStates.skip(1).filter { it is ProcessState.ImageProcessed }.test()
        tap(main, R.id.crop_apply)
        AppDriver.idleUntil { top(main) is EditController && remade.valueCount() > 0 }
        return editor.getOriginalBitmap()
    }

    /**
     * Samples the centres of the quarters in reading order: top left, top right, bottom left,
     * bottom right.
     */
    private fun colours(image: Bitmap) = listOf(image.getPixel(image.width / 4, image.height / 4), image.getPixel(image.width * 3 / 4, image.height / 4),
            image.getPixel(image.width / 4, image.height * 3 / 4), image.getPixel(image.width * 3 / 4, image.height * 3 / 4))

    @Test
    fun squarePresetAndAQuarterTurnRemakeTheEditorsImages() {
        openCrop()
        tap(main, R.id.crop_controls_aspect_1_1, R.id.crop_controls_mode_rotate, R.id.crop_controls_rotate_clockwise)
        // One clockwise turn sets the dial to 90 degrees.
        assertEquals(90f, dial.angle)

        val original = applyAndReturn()
        val shown = editor.originalResizedImage.bitmap!!
        assertEquals(shown.width, shown.height)
        // The crop made on the smaller working copy is scaled back to the photo's own pixels,
        // and the middle square is turned clockwise: green comes up to the top left.
        assertEquals(480 to 480, original.width to original.height)
        // The middle square has red over green on its left and blue over yellow on its right.
        // Turned clockwise, the left column becomes the top row (green, red) and the right column
        // becomes the bottom row (yellow, blue).
        assertEquals(listOf(Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE), colours(original))

        // Opened again, the screen starts from the applied crop.
        tap(main, R.id.edit_crop)
        AppDriver.idleUntil { main.findViewById<View>(R.id.crop_controls_crop_slider_layout)?.isShown == true }
        assertEquals(90f, dial.angle)
        // Reopened, the screen keeps the 1:1 aspect along with the 90-degree turn.
        assertEquals(1f, preview.aspect, 0.001f)
    }

    @Test
    fun flipsMirrorTheEditorsImage() {
        openCrop()
        tap(main, R.id.crop_controls_mode_rotate, R.id.crop_controls_rotate_horizontal_flip, R.id.crop_controls_rotate_vertical_flip)
        val original = applyAndReturn()
        assertEquals(960 to 480, original.width to original.height)
        // A horizontal flip plus a vertical flip swaps both columns and rows, so yellow moves from
        // bottom right to top left, and the size stays 960x480.
        assertEquals(listOf(Color.YELLOW, Color.GREEN, Color.BLUE, Color.RED), colours(original))
    }

    @Test
    fun sliderReshapesTheBoxAndCancelLeavesTheEditorsImageAsItWas() {
        openCrop()
        main.findViewById<SeekBar>(R.id.crop_controls_crop_slider).progress = 500
        AppDriver.idle()
        // An aspect of 0.5 on the 240-pixel-high working copy gives a box 120 pixels wide.
        assertEquals(0.5f, preview.aspect)
        assertEquals(120f, cropBox.width, 0.5f)
        tap(main, R.id.crop_cancel)
        AppDriver.idleUntil { top(main) is EditController }
        val shown = editor.originalResizedImage.bitmap!!
        assertEquals(2 * shown.height, shown.width)
        // Cancel leaves the shown image at 2:1 and the original at its full 960x480.
        assertEquals(960 to 480, editor.getOriginalBitmap().let { it.width to it.height })
    }

    private fun assertInsideWorkingCopy(box: Box) = box.points.forEach {
        // Each corner may sit up to half a pixel outside the 480x240 working copy.
        assertTrue("$it", it.x in -0.5f..480.5f && it.y in -0.5f..240.5f)
    }

    /** Fingers at xs (one or two), 100 px down, at time. */
    private fun touch(view: View, time: Long, action: Int, vararg xs: Float) {
        val ids = xs.indices.map { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val points = xs.map { x -> MotionEvent.PointerCoords().apply { this.x = x; y = 100f; pressure = 1f; size = 1f } }
        // Pointer ids run from 0 upward, one per x, all at y = 100 with unit pressure and size.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.size, ids.toTypedArray(), points.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun dragAndPinchKeepTheBoxInsideTheImage() {
        openCrop()
        tap(main, R.id.crop_controls_aspect_1_1)
        var t = SystemClock.uptimeMillis()
        // A long drag to the right moves the box left until it meets the image's edge.
        touch(preview, t, MotionEvent.ACTION_DOWN, 20f)
        // The finger moves right from 30 to 300 in 10-pixel steps, each event timed at t + x.
        for (x in 30..300 step 10) touch(preview, t + x, MotionEvent.ACTION_MOVE, x.toFloat())
        touch(preview, t + 310, MotionEvent.ACTION_UP, 300f)
        assertEquals(0f, cropBox.points.minOf { it.x }, 0.5f)
        // The square keeps the full 240-pixel height as its side while it is moved.
        assertEquals(240f, cropBox.width, 0.5f)
        // Fingers spreading to twice their distance halve the box; closing them grows it only
        // as far as the image allows. (Scaling starts once the fingers are 170 px apart.)
        for (spread in listOf(100f..200f, 200f..90f)) {
            t += 1000
            touch(preview, t, MotionEvent.ACTION_DOWN, 150f)
            // The pointer index shifted into the action marks the second finger as going down.
            touch(preview, t + 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f - spread.start, 150f + spread.start)
            for (i in 0..5) {
                // Six evenly spaced steps from start to end; the first pinch passes d = 100, 120,
                // ..., 200.
                val d = spread.start + (spread.endInclusive - spread.start) * i / 5
                touch(preview, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 150f - d, 150f + d)
            }
            touch(preview, t + 200, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f - spread.endInclusive, 150f + spread.endInclusive)
            touch(preview, t + 220, MotionEvent.ACTION_UP, 150f - spread.endInclusive)
            // Doubling the finger distance halves the 240-pixel box to 120.
            if (spread.start == 100f) assertEquals(120f, cropBox.width, 0.5f)
        }
        // Closing the fingers grows the box back only as far as the 240-pixel image height.
        assertEquals(240f, cropBox.height, 0.5f)
        assertInsideWorkingCopy(cropBox)
    }

    @Test
    fun theDialTurnsTheBoxInsideTheImageAndDoubleTapResetsIt() {
        openCrop()
        tap(main, R.id.crop_controls_aspect_1_1, R.id.crop_controls_mode_rotate)
        // The dial turns the box by one degree a tick (8 px here), inside the image.
        val t = SystemClock.uptimeMillis()
        touch(dial, t, MotionEvent.ACTION_DOWN, 200f)
        touch(dial, t + 500, MotionEvent.ACTION_MOVE, 100f)
        touch(dial, t + 1000, MotionEvent.ACTION_UP, 100f)
        AppDriver.idle()
        // Moving 100 px at 8 px per tick is 12.5 ticks, so the box turns 12.5 degrees.
        assertEquals(12.5f, cropBox.rotation.degrees, 0.01f)
        assertInsideWorkingCopy(cropBox)

        // Two 50 ms taps starting 150 ms apart make a double tap on the preview.
        for (dt in listOf(2000L, 2150L)) {
            touch(preview, t + dt, MotionEvent.ACTION_DOWN, 150f)
            touch(preview, t + dt + 50, MotionEvent.ACTION_UP, 150f)
        }
        AppDriver.idle()
        // Corners 0 and 2 are back at (0, 0) and (480, 240), covering the whole working copy.
        assertEquals(listOf(0f, 0f, 480f, 240f), cropBox.points.let { p -> listOf(p[0].x, p[0].y, p[2].x, p[2].y) })
        assertEquals(0f, cropBox.rotation.degrees)
        assertEquals(0f, dial.angle)
        // The reset box covers the full 2:1 working copy, so the aspect returns to 2.
        assertEquals(2f, preview.aspect)
    }

    @Test
    fun withNoImageTheScreenShowsTheRestoreErrorAndGoesHome() {
        AppDriver.prepareDevice()
        // No gallery is filled and no editor is opened, so the editor holds no photo.
        main = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        // As the router brings Crop back after the process was killed: the new editor holds no photo.
        main.router!!.pushController(RouterTransaction.with(CropController()))
        // Waits until Home is the only controller left.
        AppDriver.idleUntil { main.router!!.backstack.size == 1 && main.router!!.backstack[0].controller() is HomeController }
        assertTrue(AppDriver.visibleTexts(main.window.decorView).contains(main.getString(R.string.error_restoring)))
    }
}
