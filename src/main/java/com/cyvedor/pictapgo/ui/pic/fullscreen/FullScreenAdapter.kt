/*
 * Pages through images from a MediaStore cursor, showing one Picasso-loaded ImageView per page.
 * Every read shares the cursor: getUri moves it to a row and turns that row's DATA path into a
 * file URI. Each page view is tagged with its URI. After reloadPosition swaps in a fresh cursor,
 * getItemPosition can then tell the pager where each page's image now sits.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.pic.home.GalleryAdapter
import com.cyvedor.pictapgo.ui.pic.singlealbum.AlbumQueries
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import java.io.File
import java.lang.ref.WeakReference

class FullScreenAdapter(context: Context,
                        private val albumType: Int,
                        position: Int,
                        private val bucketId: String) : PagerAdapter() {

    private val contextRef = WeakReference(context)

    /**
     * Declared after contextRef because initialisers run top to bottom and queryCursor needs that
     * reference already set; reloadPosition replaces this cursor.
     */
    private var cursor = queryCursor()

    /**
     * albumType 0 queries through GalleryAdapter and 1 through AlbumQueries for bucketId; any
     * other value throws, already at construction.
     */
    private fun queryCursor(): Cursor = when (albumType) {
        0 -> GalleryAdapter.query(contextRef.get()!!)
        1 -> AlbumQueries.query(contextRef.get()!!, bucketId)
        else -> throw IllegalArgumentException("Unhandled type")
    }

    private val eventRelay = PublishRelay.create<FullScreenEvent>()

    private val events: Observable<FullScreenEvent> = eventRelay

    init {
        cursor.moveToPosition(position)
    }

    fun getUri(position: Int): Uri {
        cursor.moveToPosition(position)
        val untrustedImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
        return Uri.fromFile(File(untrustedImagePath))
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return cursor.count
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.full_screen_adapter_item, container, false)
        val imageView: ImageView = view.findViewById(R.id.full_screen_adapter_item_image)
        val imageUri = getUri(position)
        Picasso.get().load(imageUri).fit().centerInside().into(imageView)
        view.tag = imageUri
        container.addView(view)
        return view
    }

    /**
     * Page keys are the views themselves, because instantiateItem returns the inflated view.
     */
    override fun isViewFromObject(view: View, objectToCheck: Any): Boolean {
        return view == objectToCheck
    }

    /**
     * Asked by the pager after notifyDataSetChanged. For example, a page tagged with the image at
     * 5 returns 6 once one row is added before it; an untagged view or a vanished image gives
     * POSITION_NONE, so the pager drops that page.
     */
    override fun getItemPosition(view: Any): Int {
        val itemView = view as? View
        val imageUri = itemView?.tag as? Uri

        return if (imageUri != null) {
            indexOfUri(imageUri)
        } else {
            PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Linear scan by path where the first match wins; each getUri call moves the shared cursor.
     */
    private fun indexOfUri(imageUri: Uri): Int {
        for (i in 0 until cursor.count) {
            if (imageUri.path == getUri(i).path) {
                return i
            }
        }
        return PagerAdapter.POSITION_NONE
    }

    fun reloadPosition(position: Int): Int {
        // The URI must be read before the cursor is closed and replaced, because the same position
        // may hold another image afterwards. For example, if one row is added ahead of it, 5
        // becomes 6.
        val oldUri = getUri(position)
        cursor.close()
        cursor = queryCursor()
        // Must follow the cursor swap so that getCount and getItemPosition read the new rows.
        notifyDataSetChanged()
        return indexOfUri(oldUri)
    }
}
