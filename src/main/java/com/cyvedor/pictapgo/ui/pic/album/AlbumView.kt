/*
 * Album screen view that merges back and tap button clicks with album item clicks into one events
 * stream. render(Loaded) enables or disables the tap button, builds the RecyclerView adapter the
 * first time, and pipes the adapter's item clicks, mapped to SelectAlbum, into a relay that feeds
 * the merged stream. The item click subscription is disposed on detach and made again by the next
 * Loaded render.
 */
package com.cyvedor.pictapgo.ui.pic.album

import android.content.Context
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.getContextColorStateList
import com.cyvedor.pictapgo.util.isNotDisposed
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.Disposables
import kotterknife.bindView

class AlbumView(context: Context, attributeSet: AttributeSet) :
        ConstraintLayout(context, attributeSet) {

    private val back: TextView by bindView(R.id.album_back)
    private val tap: TextView by bindView(R.id.album_tap)
    private val recyclerView: RecyclerView by bindView(R.id.album_recycler_view)
    /**
     * A PublishRelay never receives a terminal event, so it stays usable after the item click
     * subscription is disposed and events keeps working across detach and reattach.
     */
    private val eventRelay = PublishRelay.create<AlbumEvent>()
    val events: Observable<AlbumEvent> by lazy(LazyThreadSafetyMode.NONE) {
        Observable.merge(
            back.clicks().map(BackClickMapper),
            tap.clicks().map(TapClickMapper),
            eventRelay
        )
    }
    /**
     * Starts out already disposed, so the first Loaded render sees isDisposed and subscribes.
     */
    private var disposable = Disposables.disposed()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Index 2 of compoundDrawablesRelative is the end drawable; mutate() gives it its own
            // state, so tinting it does not change other users of that drawable.
            tap.compoundDrawablesRelative[2].mutate()
                    .let { DrawableCompat.setTintList(it, getContextColorStateList(R.color.text_color_selector)); it }
                    .let { tap.setCompoundDrawablesRelative(null, null, it, null) }
        }
    }

    fun render(state: AlbumState) {
        when (state) {
            is AlbumState.Loaded -> {
                tap.isEnabled = state.enableTap
                // The adapter is set up only once. Later Loaded states only change whether tap is
                // enabled and restore a disposed click subscription.
                if (recyclerView.adapter == null) {
                    recyclerView.layoutManager = LinearLayoutManager(context)
                    val adapter = AlbumAdapter(context)
                    recyclerView.adapter = adapter
                }
                // Detaching disposes the click subscription, so it is made again here.
                if (disposable.isDisposed) {
                    disposable = (recyclerView.adapter as AlbumAdapter).itemClick.map(AlbumItemClickMapper)
                            .subscribe(eventRelay)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (disposable.isNotDisposed()) disposable.dispose()
    }
}
