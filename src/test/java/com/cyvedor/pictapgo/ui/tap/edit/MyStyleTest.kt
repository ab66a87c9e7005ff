package com.cyvedor.pictapgo.ui.tap.edit

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.dialogTexts
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.longPress
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.press
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.tap
import com.cyvedor.pictapgo.ui.tap.edit.EditScreen.titles
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyStyleTest {

    private val favorites = R.id.folder_bar_my_style_type_favorites_layout
    private val history = R.id.folder_bar_my_style_type_history_layout
    private val recipes = R.id.folder_bar_my_style_type_recipes_layout
    private val mostUsed = R.id.folder_bar_my_style_type_most_used_layout

    @Test
    fun listsShowTheirEmptyTextThenFavoritesAndTheFiltersOfSavedImages() {
        val main = EditScreen.open()
        val empty = main.findViewById<TextView>(R.id.edit_empty_text)
        tap(main, R.id.folder_bar_section_my_style_layout)
        val shown = listOf(favorites, history, recipes, mostUsed).map { tap(main, it); if (empty.isShown) empty.text.toString() else "" }
        assertEquals(listOf("The favorite list is empty.", "The history list is empty.", "The recipe list is empty.",
                "The most used list is empty."), shown)

        tap(main, R.id.folder_bar_section_filters_layout, R.id.folder_bar_filter_type_color_layout)
        longPress(main, "Loft")
        assertEquals(listOf("Loft", "Cancel", "Add to favorites"), dialogTexts(main))
        press(main, BUTTON_POSITIVE)
        tap(main, R.id.folder_bar_section_my_style_layout, favorites)
        assertEquals(listOf("Loft"), titles(main))
        longPress(main, "Loft")
        assertEquals(listOf("Loft", "Remove from favorites", "Cancel"), dialogTexts(main))
        press(main, BUTTON_NEGATIVE)
        assertEquals("The favorite list is empty.", empty.text.toString())

        // Saving the edited image to the gallery on the Go screen records the filters used.
        EditScreen.applyFilter(main, "Mason")
        tap(main, R.id.edit_go)
        AppDriver.idleUntil { main.findViewById<View>(R.id.go_progress_bar)?.isShown == false }
        AppDriver.showingDialog(main)?.dismiss()
        val options = main.findViewById<RecyclerView>(R.id.go_share_options)
        (0 until options.childCount).map { options.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.share_adapter_item_title).text == "Gallery" }.performClick()
        AppDriver.idleUntil { EditScreen.editor.adjustments.getHistory().isNotEmpty() }
        tap(main, R.id.go_tap, R.id.folder_bar_section_my_style_layout, history)
        assertEquals(listOf("Mason"), titles(main))
        tap(main, mostUsed)
        assertEquals(listOf("Mason"), titles(main))
    }
}
