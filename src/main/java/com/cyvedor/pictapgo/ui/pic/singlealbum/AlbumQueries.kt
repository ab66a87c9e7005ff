package com.cyvedor.pictapgo.ui.pic.singlealbum

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyvedor.pictapgo.ui.pic.home.GalleryAdapter
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import java.io.File

/**
 * The grid of one album (bucket), newest first. Item positions are the rows of query, so a clicked
 * position can be handed on as a cursor index.
 */
class AlbumQueries(context: Context, bucketId: String) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

  /**
   * Loaded at once, so a saved uri can be looked up before the first setQuery.
   */
  private var items: List<Uri> = queryFor(context, bucketId)

  private val clickRelay = PublishRelay.create<Int>()

  fun setQuery(items: List<Uri>) {
    this.items = items
    notifyDataSetChanged()
  }

  fun uriAt(position: Int): Uri? = items.getOrNull(position)

  /**
   * -1 when the uri is not in the album.
   */
  fun indexOf(uri: Uri): Int = items.indexOf(uri)

  fun itemClicks(): Observable<Int> = clickRelay

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryAdapter.ViewHolder =
      GalleryAdapter.ViewHolder.create(parent, clickRelay)

  override fun getItemCount(): Int = items.size

  override fun onBindViewHolder(holder: GalleryAdapter.ViewHolder, position: Int) = holder.bind(items[position])

  companion object {
    /**
     * FullScreenAdapter pages through this same query, so its rows line up with the grid.
     */
    fun query(context: Context, bucketId: String): Cursor = context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
        "${MediaStore.Images.Media.BUCKET_ID} = ?",
        arrayOf(bucketId),
        "${MediaStore.Images.Media.DATE_TAKEN} DESC, ${MediaStore.Images.Media._ID} DESC")!!

    fun queryFor(context: Context, bucketId: String): List<Uri> = query(context, bucketId).use { cursor ->
      val dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
      List(cursor.count) {
        cursor.moveToPosition(it)
        Uri.fromFile(File(cursor.getString(dataColumn)))
      }
    }
  }
}
