/*
 * Tests the My Style lists. Each of the four lists shows its empty text at first. A long press
 * adds a filter to favorites or removes it. Saving an edited image to the gallery records its
 * filter in history and in most used. The four private fields are the ids of the list tabs.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.dialogTexts
import com.cyvedor.pictapgo.Screens.longPress
import com.cyvedor.pictapgo.Screens.press
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.Screens.titles
import com.cyvedor.pictapgo.start.AppDriver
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
        val main = Screens.edit()
        val empty = main.findViewById<TextView>(R.id.edit_empty_text)
        tap(main, R.id.folder_bar_section_my_style_layout)
        val emptyTexts = listOf(favorites to "The favorite list is empty.", history to "The history list is empty.",
                recipes to "The recipe list is empty.", mostUsed to "The most used list is empty.")
        for ((list, text) in emptyTexts) {
            tap(main, list)
            // Reads "" while the empty text is hidden, so the wait passes only when it is shown
            // with the expected message.
            Screens.awaitEquals(text) { if (empty.isShown) empty.text.toString() else "" }
        }

        tap(main, R.id.folder_bar_section_filters_layout, R.id.folder_bar_filter_type_color_layout)
        longPress(main, "Loft")
        // For a filter that is not a favorite, the positive button is "Add to favorites".
        assertEquals(listOf("Loft", "Cancel", "Add to favorites"), dialogTexts(main))
        press(main, BUTTON_POSITIVE)
        tap(main, R.id.folder_bar_section_my_style_layout, favorites)
        Screens.awaitEquals(listOf("Loft")) { titles(main) }
        longPress(main, "Loft")
        // For a favorite, the button order changes and "Remove from favorites" becomes the
        // negative button.
        assertEquals(listOf("Loft", "Remove from favorites", "Cancel"), dialogTexts(main))
        press(main, BUTTON_NEGATIVE)
        Screens.awaitEquals(true) { empty.isShown }
        assertEquals("The favorite list is empty.", empty.text.toString())

        // Saving the edited image to the gallery on the Go screen records the filters used.
        Screens.applyFilter(main, "Mason")
        Screens.go(main)
        Screens.tapShareItem(main, R.string.share_gallery)
        // Waits until the gallery save has recorded an entry in the adjustments history.
        AppDriver.idleUntil { Screens.editor.adjustments.getHistory().isNotEmpty() }
        // go_tap returns from Go to the editor, then the taps open My Style › History.
        tap(main, R.id.go_tap, R.id.folder_bar_section_my_style_layout, history)
        Screens.awaitEquals(listOf("Mason")) { titles(main) }
        tap(main, mostUsed)
        // The single save puts Mason alone in most used as well.
        Screens.awaitEquals(listOf("Mason")) { titles(main) }
    }
}
