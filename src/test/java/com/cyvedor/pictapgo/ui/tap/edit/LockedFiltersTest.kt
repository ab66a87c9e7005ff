/*
 * Tests the three kinds of locked filter cell. A pack filter starts the purchase of its pack. A
 * social filter unlocks through a link. An owned pack unlocks its filters. The lock helper reads
 * the resource id of the lock icon, so the tests can tell the purchase lock from the social lock.
 * BillingSeam is reset before and after every test, so owned packs and launched flows do not carry
 * over.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.android.billingclient.api.BillingSeam
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.item
import com.cyvedor.pictapgo.Screens.steps
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockedFiltersTest {

    @Before
    @After
    fun account() {
        // Runs both as @Before and as @After.
        BillingSeam.reset()
    }

    /** The lock drawn on an item, or null when it shows none. */
    private fun lock(item: View) = item.findViewById<ImageView>(R.id.processing_preview_lock)
            .let { if (it.isShown) shadowOf(it.drawable).createdFromResId else null }

    @Test
    fun aPackFilterStartsThePurchaseOfItsPack() {
        val main = Screens.edit()
        tap(main, R.id.folder_bar_section_filters_layout, R.id.folder_bar_filter_type_color_layout)
        val titles = Screens.titles(main)
        // In the Color tab, Hyacinth comes directly after the Bloom pack item.
        assertEquals(listOf("Bloom", "Hyacinth"), titles.subList(titles.indexOf("Bloom"), titles.indexOf("Bloom") + 2))
        val hyacinth = item(main, "Hyacinth")
        // cell_locked marks a filter sold in a pack.
        assertEquals(R.drawable.cell_locked, lock(hyacinth))
        hyacinth.performClick()
        AppDriver.idleUntil { BillingSeam.launchedFlows().isNotEmpty() }
        // The purchase flow is launched for the pack "bloom", not for the filter. No step is
        // added, and the pack stays unowned because the flow never completes.
        assertEquals(listOf("bloom"), BillingSeam.launchedFlows())
        assertEquals(listOf("adjustment"), steps())
        assertFalse(OnboardingPrefs.isBloomOwned())
    }

    @Test
    fun aSocialFilterUnlocksThroughItsLink() {
        val main = Screens.edit()
        tap(main, R.id.folder_bar_section_filters_layout, R.id.folder_bar_filter_type_bw_layout)
        val milk = item(main, "Milk Plus Cookies")
        // cell_facebook marks a filter unlocked through the social link.
        assertEquals(R.drawable.cell_facebook, lock(milk))
        milk.performClick()
        AppDriver.idle()
        // Dialog texts come back as title, message, then buttons.
        assertEquals(listOf("Unlock more filters", "Like us on Facebook to unlock this filter.", "Cancel", "Unlock"),
                Screens.dialogTexts(main))
        Screens.press(main, BUTTON_POSITIVE)
        // Unlock opens the page with a VIEW intent.
        assertEquals(Uri.parse("https://www.facebook.com/exampleapp/"), Screens.awaitStarted(Intent.ACTION_VIEW).data)
        // Looked up again after the unlock. The cell now shows no lock, and tapping it applies the
        // filter.
        val unlocked = item(main, "Milk Plus Cookies")
        assertEquals(null, lock(unlocked))
        unlocked.performClick()
        AppDriver.idleUntil { steps().size == 2 }
        assertEquals(listOf("adjustment", "filter.milk_plus_cookies"), steps())
    }

    @Test
    fun anOwnedPackShowsOwnedAndItsFiltersApply() {
        // The pack is owned before the editor opens, so the list is built with it owned.
        BillingSeam.own("mono")
        val main = Screens.edit()
        tap(main, R.id.folder_bar_section_filters_layout, R.id.folder_bar_filter_type_bw_layout)
        assertEquals(listOf("Owned"), AppDriver.visibleTexts(item(main, "Mono")))
        // Owning "mono" unlocks SFX but not TMZ 3200, which stays locked.
        assertEquals(null, lock(item(main, "SFX")))
        assertEquals(R.drawable.cell_locked, lock(item(main, "TMZ 3200")))
        item(main, "SFX").performClick()
        AppDriver.idleUntil { steps().size == 2 }
        assertEquals(listOf("adjustment", "filter.sfx"), steps())
        // Applying an owned filter launches no purchase.
        assertFalse(BillingSeam.launchedFlows().contains("mono"))
    }
}
