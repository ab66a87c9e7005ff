/*
 * Shows share options as a list of image-and-title cells and turns clicks on them into ShareEvents
 * on a single relay, exposed as events. Each bind gives the cell a listener that holds the item's
 * event and a weak reference to that relay. Cells whose event is null ignore clicks.
 */
package com.cyvedor.pictapgo.ui.go.share

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import kotterknife.bindView
import java.lang.ref.WeakReference

class ShareAdapter(private val items: List<ShareItem>) : RecyclerView.Adapter<ShareAdapter.ItemViewHolder>() {
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView by bindView(R.id.share_adapter_item_image)
        private val title: TextView by bindView(R.id.share_adapter_item_title)

        fun bind(item: ShareItem, eventRelay: PublishRelay<ShareEvent>) {
            image.setImageResource(item.imageRes)
            title.setText(item.titleRes)
            // A new listener replaces any earlier one when a recycled holder is bound to another
            // item.
            itemView.setOnClickListener(ItemClickListener(item.event, eventRelay))
        }

        class ItemClickListener(private val item: ShareEvent?, eventRelay: PublishRelay<ShareEvent>) : View.OnClickListener {
            /**
             * The listener only weakly holds the relay, so it does not keep the relay reachable;
             * once the relay is collected, clicks are dropped.
             */
            private val relayRef = WeakReference(eventRelay)
            override fun onClick(view: View) {
                item?.also { relayRef.get()?.accept(it) }
            }
        }
    }

    private val eventRelay: PublishRelay<ShareEvent> = PublishRelay.create()
    /**
     * Typed as Observable so subscribers can read events but cannot push their own into the relay.
     */
    val events: Observable<ShareEvent> = eventRelay
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.share_adapter_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = items.size
    /**
     * All holders share the adapter's one relay, so every cell's clicks reach the same
     * subscribers.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = holder.bind(items[position], eventRelay)
    class ShareItem(val titleRes: Int, val imageRes: Int, val event: ShareEvent?)
}
