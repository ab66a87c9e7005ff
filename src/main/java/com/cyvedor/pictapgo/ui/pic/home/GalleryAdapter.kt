package com.cyvedor.pictapgo.ui.pic.home

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.cyvedor.pictapgo.R
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import kotterknife.bindView
import java.io.File

/**
 * The home grid: every image on the device (or those the selection picks), newest first. Item
 * positions are the rows of query, so a clicked position can be handed on as a cursor index.
 */
open class GalleryAdapter(context: Context, selection: String? = null, selectionArgs: Array<String>? = null) :
        RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    /**
     * Loaded at once, so a saved uri can be looked up before the first setItems.
     */
    private var items: List<Uri> = createItems(context, selection, selectionArgs)

    private val clickRelay = PublishRelay.create<Int>()

    fun setItems(items: List<Uri>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun uriAt(position: Int): Uri? = items.getOrNull(position)

    /**
     * NO_POSITION (-1) when the uri is not in the grid.
     */
    fun indexOfUri(uri: Uri): Int = items.indexOf(uri)

    fun itemClicks(): Observable<Int> = clickRelay

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder.create(parent, clickRelay)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    /**
     * A square photo cell; the single album grid uses it too.
     */
    class ViewHolder(itemView: View, clickRelay: PublishRelay<Int>) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView by bindView(R.id.gallery_adapter_item_image)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) clickRelay.accept(adapterPosition)
            }
        }

        fun bind(uri: Uri) {
            Picasso.get().load(uri).fit().centerCrop().into(image)
        }

        companion object {
            fun create(parent: ViewGroup, clickRelay: PublishRelay<Int>): ViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.gallery_adapter_item, parent, false)
                // As tall as a column is wide
                view.layoutParams.height = parent.width / ((parent as RecyclerView).layoutManager as GridLayoutManager).spanCount
                return ViewHolder(view, clickRelay)
            }
        }
    }

    companion object {
        /** The gallery's order: newest photo first. */
        const val NEWEST_FIRST = "${MediaStore.Images.Media.DATE_TAKEN} DESC, ${MediaStore.Images.Media._ID} DESC"

        /**
         * FullScreenAdapter pages through this same query, so its rows line up with the grid.
         */
        fun query(context: Context, selection: String? = null, selectionArgs: Array<String>? = null): Cursor =
                context.contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
                        selection,
                        selectionArgs,
                        NEWEST_FIRST)!!

        fun createItems(context: Context, selection: String? = null, selectionArgs: Array<String>? = null): List<Uri> =
                query(context, selection, selectionArgs).use { cursor ->
                    val dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    List(cursor.count) {
                        cursor.moveToPosition(it)
                        Uri.fromFile(File(cursor.getString(dataColumn)))
                    }
                }
    }
}
