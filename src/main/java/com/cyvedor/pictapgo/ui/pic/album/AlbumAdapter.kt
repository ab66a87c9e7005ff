/*
 * Reads the device's images once, keeps one entry per bucket, and binds each entry to a row
 * showing its cover and name. Every holder pushes into the one relay the adapter owns, and
 * itemClick exposes that relay read-only.
 */
package com.cyvedor.pictapgo.ui.pic.album

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.pic.home.GalleryAdapter
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import kotterknife.bindView
import java.io.File

/**
 * One row per album (bucket), shown with its name and newest photo; the album with the newest
 * photo comes first.
 */
class AlbumAdapter(context: Context) : RecyclerView.Adapter<AlbumAdapter.ViewHolder>() {

    /**
     * Filled in the constructor on the calling thread and never reassigned, so the adapter makes
     * no notify calls.
     */
    private val albums: List<Album> = queryAlbums(context)

    private val clickRelay = PublishRelay.create<String>()

    /**
     * Emits the bucket id of the clicked album.
     */
    val itemClick: Observable<String> = clickRelay

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.album_adapter_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = albums.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(albums[position], clickRelay)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView by bindView(R.id.album_adapter_item_image)
        private val title: TextView by bindView(R.id.album_adapter_item_title)

        fun bind(album: Album, clickRelay: PublishRelay<String>) {
            Picasso.get().load(album.cover).fit().centerCrop().into(image)
            title.text = album.name
            // Each bind replaces the listener, so a recycled row reports the album it shows now.
            itemView.setOnClickListener { clickRelay.accept(album.bucketId) }
        }
    }

    class Album(val bucketId: String, val name: String?, val cover: Uri)

    companion object {
        private fun queryAlbums(context: Context): List<Album> {
            // LinkedHashMap keeps insertion order, so albums come out in the order of their first
            // rows. For example, rows from buckets A, B, A give [A, B], and A's cover comes from
            // the first row.
            val albums = LinkedHashMap<String, Album>()
            context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.DATA),
                    null,
                    null,
                    GalleryAdapter.NEWEST_FIRST)!!.use { cursor ->
                // Newest first, so the first row seen of each bucket is its cover
                while (cursor.moveToNext()) {
                    val bucketId = cursor.getString(0)
                    if (!albums.containsKey(bucketId)) {
                        // Column indices follow the projection order: 0 is the bucket id, 1 is the
                        // display name (which may be null), and 2 is the file path.
                        albums[bucketId] = Album(bucketId, cursor.getString(1), Uri.fromFile(File(cursor.getString(2))))
                    }
                }
            }
            // Copies the values into a list, so later map changes would not reach the adapter.
            return albums.values.toList()
        }
    }
}
