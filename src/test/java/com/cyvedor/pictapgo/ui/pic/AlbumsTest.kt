package com.cyvedor.pictapgo.ui.pic

import android.app.AlertDialog
import android.net.Uri
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.MainActivity
import com.cyvedor.pictapgo.ui.pic.PicScreens.click
import com.cyvedor.pictapgo.ui.pic.PicScreens.clickItem
import com.cyvedor.pictapgo.ui.pic.PicScreens.text
import com.cyvedor.pictapgo.ui.pic.PicScreens.top
import com.cyvedor.pictapgo.ui.pic.album.AlbumController
import com.cyvedor.pictapgo.ui.pic.fullscreen.FullScreenController
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.pic.singlealbum.AlbumQueries
import com.cyvedor.pictapgo.ui.pic.singlealbum.SingleAlbumController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AlbumsTest {

    private val editor get() = PicTapGoApp.instance.domainProvider.editDomain

    private fun createdText(main: MainActivity, photo: File): String {
        val created = Date(Files.readAttributes(photo.toPath(), BasicFileAttributes::class.java).creationTime().toMillis())
        return main.getString(R.string.date_created, SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(created),
                SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(created))
    }

    private fun titles(main: MainActivity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.album_recycler_view)
        return List(list.adapter!!.itemCount) { PicScreens.item(main, R.id.album_recycler_view, it).findViewById<TextView>(R.id.album_adapter_item_title).text.toString() }
    }

    /** Opens the full screen viewer from the grid and closes its onboarding dialog. */
    private fun openPhoto(main: MainActivity, gridId: Int, position: Int) {
        clickItem(main, gridId, position)
        assertTrue(top(main) is FullScreenController)
        (AppDriver.showingDialog(main) as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        PicScreens.settle()
    }

    @Test
    fun anAlbumsPhotoShowsFullScreenWithItsSizeAndDateAndOpensInTheEditor() {
        val (one, two, three) = PicScreens.fillGallery()
        val main = PicScreens.start()
        click(main, R.id.home_folders)
        assertTrue(top(main) is AlbumController)
        assertEquals(listOf("Camera", "Holiday"), titles(main))

        clickItem(main, R.id.album_recycler_view, 0)
        assertTrue(top(main) is SingleAlbumController)
        val grid = main.findViewById<RecyclerView>(R.id.single_album_recycler_view).adapter as AlbumQueries
        assertEquals(listOf(three, one).map { Uri.fromFile(it) }, List(grid.itemCount) { grid.uriAt(it) })

        openPhoto(main, R.id.single_album_recycler_view, 1)
        assertEquals("40 x 30", text(main, R.id.full_screen_size))
        assertEquals(createdText(main, one), text(main, R.id.full_screen_date))
        main.findViewById<ViewPager>(R.id.full_screen_pager).currentItem = 0
        PicScreens.settle()
        assertEquals("30 x 40", text(main, R.id.full_screen_size))
        assertEquals(createdText(main, three), text(main, R.id.full_screen_date))

        click(main, R.id.full_screen_edit)
        AppDriver.idleUntil { top(main) is EditController && editor.originalFullSizeImage.bitmap != null }
        assertEquals(30, editor.originalFullSizeImage.bitmap!!.width)
    }

    @Test
    fun doubleTapOnTheViewerOpensTheEditorWithThePhotoShown() {
        PicScreens.fillGallery()
        val main = PicScreens.start()
        openPhoto(main, R.id.home_recycler_view, 1)
        assertEquals("50 x 20", text(main, R.id.full_screen_size))
        val pager = main.findViewById<ViewPager>(R.id.full_screen_pager)
        val t = SystemClock.uptimeMillis()
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 10f, 10f, 0))
        }
        AppDriver.idleUntil { top(main) is EditController && editor.originalFullSizeImage.bitmap != null }
        assertEquals(50, editor.originalFullSizeImage.bitmap!!.width)
    }

    @Test
    fun backFromEachScreenReturnsToTheOneBefore() {
        PicScreens.fillGallery()
        val main = PicScreens.start()
        openPhoto(main, R.id.home_recycler_view, 0)
        click(main, R.id.full_screen_back)
        assertTrue(top(main) is HomeController)

        click(main, R.id.home_folders)
        clickItem(main, R.id.album_recycler_view, 1)
        openPhoto(main, R.id.single_album_recycler_view, 0)
        assertEquals("50 x 20", text(main, R.id.full_screen_size))
        main.onBackPressed()
        PicScreens.settle()
        assertTrue(top(main) is SingleAlbumController)
        click(main, R.id.single_album_back)
        assertTrue(top(main) is AlbumController)
        click(main, R.id.album_back)
        assertTrue(top(main) is HomeController)
        assertEquals(1, main.router!!.backstackSize)
    }
}
