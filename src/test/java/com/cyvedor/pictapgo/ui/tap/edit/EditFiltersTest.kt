/*
 * Robolectric tests of the editor's filter tabs and adjustment bar. They cover the category lists,
 * adding a filter as a history step, slider drags that set the last step's amount or warmth, undo
 * and redo, switching sections while an animation runs, grain output, and holding the preview to
 * compare. Each test opens the editor through Screens.edit(). Checks wait with
 * AppDriver.idleUntil, which idles the main looper, polls the condition every 10 ms and fails
 * after 10 s, so background rendering can finish.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.graphics.Bitmap
import android.graphics.Color
import android.renderscript.Allocation
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.awaitEquals
import com.cyvedor.pictapgo.Screens.editor
import com.cyvedor.pictapgo.Screens.item
import com.cyvedor.pictapgo.Screens.steps
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.Screens.touch
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.GrainRenderer
import com.cyvedor.pictapgo.start.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class EditFiltersTest {

    @Test
    fun filterTabsListTheirCategoryWithThumbnailsAndATapAddsTheFilter() {
        val main = Screens.edit()
        tap(main, R.id.folder_bar_section_filters_layout)
        // Each tab is paired with the registry list it must show. The titles are compared as
        // ordered lists, so the tab must keep the registry's order.
        val tabs = listOf(R.id.folder_bar_filter_type_all_layout to FilterRegistry.filters,
                R.id.folder_bar_filter_type_basics_layout to FilterRegistry.getBasicFilters(),
                R.id.folder_bar_filter_type_bw_layout to FilterRegistry.getBwFilters(),
                R.id.folder_bar_filter_type_color_layout to FilterRegistry.getColorFilters())
        for ((tab, filters) in tabs) {
            tap(main, tab)
            // Kotlin's list minus removes every occurrence of the three names from the shown
            // titles. The list may show them even though the registry lists do not include them.
            awaitEquals(filters.map { it.getTitle(main) }) { Screens.titles(main) - listOf("Bloom", "Mono", "Replichrome Mini") }
        }
        val loft = item(main, "Loft")
        val image = loft.findViewById<ImageView>(R.id.processing_preview_image)
        // The preview thumbnail fills in later, so wait for a drawable before checking that the
        // progress spinner has gone.
        AppDriver.idleUntil { image.drawable != null }
        assertFalse(loft.findViewById<View>(R.id.processing_preview_progress).isShown)

        // The timestamp is taken before the tap, so the assertNotEquals below proves that applying
        // the filter rendered a new thumbnail.
        val thumbnail = editor.currentThumbnail.lastUpdateMillis
        loft.performClick()
        // The history always begins with the "adjustment" step, so one applied filter gives two
        // steps.
        AppDriver.idleUntil { steps().size == 2 && main.findViewById<View>(R.id.edit_preview_image).isShown }
        assertEquals(listOf("adjustment", "filter.loft"), steps())
        assertNotEquals(thumbnail, editor.currentThumbnail.lastUpdateMillis)
        // The screen turns to the new filter's amount, at full.
        assertTrue(main.findViewById<View>(R.id.folder_bar_adjustment_type_filter_layout).isShown)
        // A new filter starts at full strength. The amount slider runs to 200, and amount =
        // progress / 200, so 200 means 1.0.
        assertEquals(200, main.findViewById<SeekBar>(R.id.folder_bar_adjustments_slider).progress)
    }

    @Test
    fun slidersSetTheLastStepAndUndoRedoWalkTheHistory() {
        val main = Screens.edit()
        // Destructures in list order: undo first, then redo.
        val (undo, redo) = listOf(R.id.folder_bar_adjustments_undo, R.id.folder_bar_adjustments_redo).map { main.findViewById<View>(it) }
        // A fresh editor holds only its base step, so there is nothing to undo or redo.
        assertFalse(undo.isEnabled || redo.isEnabled)
        Screens.applyFilter(main, "Loft")
        assertTrue(undo.isEnabled)
        val slider = main.findViewById<SeekBar>(R.id.folder_bar_adjustments_slider)
        val thumbnail = editor.currentThumbnail.lastUpdateMillis
        // Dragging from mid-width to a quarter width should bring progress below 100, which is
        // half of 200.
        touch(slider, ACTION_DOWN, slider.width / 2f)
        touch(slider, ACTION_MOVE, slider.width / 4f)
        // Waits for both the widget and the model, because the step's amount follows the slider
        // separately.
        AppDriver.idleUntil { slider.progress < 100 && editor.history.steps.last().amount < 0.5f }
        // While dragging only the preview follows; the thumbnail is rendered on release.
        assertEquals(slider.progress / 200f, editor.history.steps.last().amount, 0.006f)
        assertEquals(thumbnail, editor.currentThumbnail.lastUpdateMillis)
        touch(slider, ACTION_UP, slider.width / 4f)
        AppDriver.idleUntil { editor.currentThumbnail.lastUpdateMillis != thumbnail }
        val amount = editor.history.steps.last().amount

        // The warmth slider is centred at 100, the neutral point, on the same SeekBar.
        tap(main, R.id.folder_bar_adjustment_type_warmth_layout)
        assertEquals(100, slider.progress)
        touch(slider, ACTION_DOWN, slider.width / 2f)
        touch(slider, ACTION_MOVE, slider.width * 0.75f)
        touch(slider, ACTION_UP, slider.width * 0.75f)
        AppDriver.idleUntil { editor.history.steps.last().warmth > 0.2f }
        val warmth = editor.history.steps.last().warmth
        // warmth = (progress − 100) / 100. A drag to three quarters gives about 150, so about 0.5.
        // The tolerance is just over one unit of 0.01.
        assertEquals((slider.progress - 100) / 100f, warmth, 0.011f)

        // A single undo drops the whole filter step, warmth included, which leaves only the base
        // step. Undo is then disabled.
        undo.performClick()
        AppDriver.idleUntil { redo.isEnabled }
        assertEquals(listOf("adjustment"), steps())
        assertFalse(undo.isEnabled)
        redo.performClick()
        AppDriver.idleUntil { undo.isEnabled }
        assertEquals(listOf("adjustment", "filter.loft"), steps())
        // Redo must bring back the exact amount and warmth set by the drags, not the filter's
        // defaults.
        assertEquals(Pair(amount, warmth), editor.history.steps.last().let { Pair(it.amount, it.warmth) })
        assertFalse(redo.isEnabled)
    }

    @Test
    fun switchingBackToAdjustmentsWhileTheirControlsSlideAwayKeepsThemShown() {
        val main = Screens.edit()
        val controls = main.findViewById<View>(R.id.folder_bar_adjustment_controls_layout)
        assertTrue(controls.isShown)
        // Frames follow the app's clock, so the 300 ms slide-out is still running at the switch.
        ShadowChoreographer.setPaused(true)
        main.findViewById<View>(R.id.folder_bar_section_filters_layout).performClick()
        AppDriver.runFor(100)
        main.findViewById<View>(R.id.folder_bar_section_adjustments_layout).performClick()
        AppDriver.runFor(1500)
        assertTrue(controls.isShown)
    }

    @Test
    fun strongGaussianGrainStaysOpaqueGrey() {
        // Applies grain at strength 1f to a blank 64×64 ARGB allocation.
        val rs = FilterRegistry.renderScript
        val out = Allocation.createFromBitmap(rs, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        GrainRenderer.applyGrain(rs, out, 64, 64, 1f)
        val pixels = IntArray(64 * 64).also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { out.copyTo(this) }.getPixels(it, 0, 64, 0, 0, 64, 64) }
        // Every pixel must be fully opaque and grey, with red = green = blue.
        assertTrue(pixels.all { Color.alpha(it) == 255 && Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) })
    }

    @Test
    fun holdingThePreviewShowsTheOriginalOrThePreviousImageUntilLifted() {
        val main = Screens.edit()
        Screens.applyFilter(main, "Loft")
        val preview = main.findViewById<View>(R.id.edit_preview_image)
        // Lists which of the two compare labels are shown right now.
        fun labels() = listOf(R.id.edit_original_label, R.id.edit_previous_label).filter { main.findViewById<View>(it).isShown }
        // The start half shows the original, the other half the previous image; lifting, the filtered one.
        val shown = listOf(0.25f, 0.75f).map { x ->
            touch(preview, ACTION_DOWN, preview.width * x)
            // The labels while held are followed by the labels after lifting. Lifting hides both,
            // so each touch point yields one label: x = 0.25 gives original and x = 0.75 gives
            // previous.
            labels().also { touch(preview, ACTION_UP, preview.width * x) } + labels()
        }
        assertEquals(listOf(listOf(R.id.edit_original_label), listOf(R.id.edit_previous_label)), shown)
    }
}
