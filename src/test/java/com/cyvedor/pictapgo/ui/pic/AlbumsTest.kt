/*
 * Robolectric tests of photo browsing. They cover the albums list, a single album's grid, the
 * full-screen viewer's size and date lines, a double tap into the editor, the viewer tip surviving
 * recreation, and Back through every screen. The default locale and time zone are set to UK and
 * UTC before each test and restored afterwards, so the viewer's dates format predictably.
 * Screens.fillAlbums supplies the photo files, which the tests compare against adapter URIs and
 * the editor's loaded bitmap.
 */
package com.cyvedor.pictapgo.ui.pic

import android.net.Uri
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.Screens.editor
import com.cyvedor.pictapgo.Screens.tap
import com.cyvedor.pictapgo.Screens.tapItem
import com.cyvedor.pictapgo.Screens.text
import com.cyvedor.pictapgo.Screens.top
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.pic.album.AlbumController
import com.cyvedor.pictapgo.ui.pic.fullscreen.FullScreenController
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.pic.singlealbum.AlbumQueries
import com.cyvedor.pictapgo.ui.pic.singlealbum.SingleAlbumController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlbumsTest {

    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()

    /** Dates show in the UK's short forms, in UTC. */
    @Before
    fun pinTheDeviceClockAndLanguage() {
        Locale.setDefault(Locale.UK)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    @After
    fun restore() {
        Locale.setDefault(locale)
        TimeZone.setDefault(zone)
    }

    /**
     * The viewer's date lines for a photo made at one of these times, in the pinned form. The date is
     * the file's creation, or, where the file system keeps none, its last change.
     */
    private fun created(vararg times: Long) = times.map { "Created " + SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(it)) }

    private fun titles(main: MainActivity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.album_recycler_view)
        // Reads each row's title by position, from 0 to the adapter's item count.
        return List(list.adapter!!.itemCount) { Screens.listItem(main, R.id.album_recycler_view, it).findViewById<TextView>(R.id.album_adapter_item_title).text.toString() }
    }

    /** Opens the full screen viewer from the grid and closes its onboarding dialog. */
    private fun openPhoto(main: MainActivity, gridId: Int, position: Int) {
        tapItem(main, gridId, position)
        assertTrue(top(main) is FullScreenController)
        // The viewer opens with an onboarding dialog, which must be closed before the viewer is
        // used.
        Screens.closeDialog(main)
    }

    @Test
    fun anAlbumsPhotoShowsFullScreenWithItsSizeAndDateAndOpensInTheEditor() {
        // made and done bracket the file writes. The viewer's minute-precision date must equal the
        // formatted creation time (either bound) or the file's lastModified.
        val made = System.currentTimeMillis()
        val (one, _, three) = Screens.fillAlbums()
        val done = System.currentTimeMillis()
        val main = Screens.start()
        tap(main, R.id.home_folders)
        assertTrue(top(main) is AlbumController)
        // Exactly two albums are listed, Camera first.
        assertEquals(listOf("Camera", "Holiday"), titles(main))

        tapItem(main, R.id.album_recycler_view, 0)
        assertTrue(top(main) is SingleAlbumController)
        val grid = main.findViewById<RecyclerView>(R.id.single_album_recycler_view).adapter as AlbumQueries
        // The Camera grid holds only the first and third files, with the third first.
        assertEquals(listOf(three, one).map { Uri.fromFile(it) }, List(grid.itemCount) { grid.uriAt(it) })

        openPhoto(main, R.id.single_album_recycler_view, 1)
        // Position 1 is the first file, at 40x30.
        assertEquals("40 x 30", text(main, R.id.full_screen_size))
        assertTrue(text(main, R.id.full_screen_date) in created(made, done, one.lastModified()))
        main.findViewById<ViewPager>(R.id.full_screen_pager).currentItem = 0
        // Moving the pager to page 0 shows the third file; its size line updates later, so the
        // test polls for it.
        Screens.awaitEquals("30 x 40") { text(main, R.id.full_screen_size) }
        assertTrue(text(main, R.id.full_screen_date) in created(made, done, three.lastModified()))

        tap(main, R.id.full_screen_edit)
        AppDriver.idleUntil { top(main) is EditController && editor.originalFullSizeImage.bitmap != null }
        // The editor's full-size width of 30 shows it opened the photo on the current page, the
        // 30x40 one.
        assertEquals(30, editor.originalFullSizeImage.bitmap!!.width)
    }

    @Test
    fun doubleTapOnTheViewerOpensTheEditorWithThePhotoShown() {
        Screens.fillAlbums()
        val main = Screens.start()
        openPhoto(main, R.id.home_recycler_view, 1)
        assertEquals("50 x 20", text(main, R.id.full_screen_size))
        val pager = main.findViewById<ViewPager>(R.id.full_screen_pager)
        val t = SystemClock.uptimeMillis()
        // Four events at 0, 50, 150 and 200 ms at one point make two quick taps, that is, a double
        // tap.
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 10f, 10f, 0))
        }
        AppDriver.idleUntil { top(main) is EditController && editor.originalFullSizeImage.bitmap != null }
        // The 50-pixel width matches the 50x20 photo shown at position 1.
        assertEquals(50, editor.originalFullSizeImage.bitmap!!.width)
    }

    @Test
    fun turningTheDeviceWhileTheViewerTipShowsShowsItOnTheNewScreenOnly() {
        Screens.fillAlbums()
        // A controller-built activity can be recreated later, as a device turn does.
        val device = Robolectric.buildActivity(MainActivity::class.java, AppDriver.launcherIntent()).setup()
        val before = Screens.answerStorage(device.get())
        tapItem(before, R.id.home_recycler_view, 0)
        assertNotNull(AppDriver.showingDialog(before))
        device.recreate()
        AppDriver.runFor(500)
        val after = device.get()
        assertTrue(top(after) is FullScreenController)
        // The old activity's dialog is gone.
        assertNull(AppDriver.showingDialog(before))
        // The recreated activity shows the browse tip again.
        assertEquals(after.getString(R.string.browse_title), Screens.dialogTexts(after).first())
    }

    @Test
    fun backFromEachScreenReturnsToTheOneBefore() {
        Screens.fillAlbums()
        val main = Screens.start()
        openPhoto(main, R.id.home_recycler_view, 0)
        tap(main, R.id.full_screen_back)
        assertTrue(top(main) is HomeController)

        tap(main, R.id.home_folders)
        tapItem(main, R.id.album_recycler_view, 1)
        openPhoto(main, R.id.single_album_recycler_view, 0)
        // The Holiday album's first photo is the 50x20 one.
        assertEquals("50 x 20", text(main, R.id.full_screen_size))
        main.onBackPressed()
        AppDriver.runFor(500)
        assertTrue(top(main) is SingleAlbumController)
        tap(main, R.id.single_album_back)
        assertTrue(top(main) is AlbumController)
        tap(main, R.id.album_back)
        assertTrue(top(main) is HomeController)
        // Backing out step by step leaves only Home on the stack.
        assertEquals(1, main.router!!.backstackSize)
    }
}
