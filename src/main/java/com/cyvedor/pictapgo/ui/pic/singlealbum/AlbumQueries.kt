package com.cyvedor.pictapgo.ui.pic.singlealbum

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.cyvedor.pictapgo.ui.pic.home.GalleryAdapter

/**
 * The grid of one album (bucket): the home grid's query narrowed to the bucket, newest first.
 */
class AlbumQueries(context: Context, bucketId: String) : GalleryAdapter(context, SELECTION, arrayOf(bucketId)) {

  fun setQuery(items: List<Uri>) = setItems(items)

  /**
   * -1 when the uri is not in the album.
   */
  fun indexOf(uri: Uri): Int = indexOfUri(uri)

  companion object {
    private const val SELECTION = "${MediaStore.Images.Media.BUCKET_ID} = ?"

    /**
     * FullScreenAdapter pages through this same query, so its rows line up with the grid.
     */
    fun query(context: Context, bucketId: String): Cursor = GalleryAdapter.query(context, SELECTION, arrayOf(bucketId))

    fun queryFor(context: Context, bucketId: String): List<Uri> = GalleryAdapter.createItems(context, SELECTION, arrayOf(bucketId))
  }
}
