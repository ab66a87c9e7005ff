/*
 * Shows one album's photos in a four-column grid and merges back clicks, editor clicks and photo
 * clicks into one events stream. render creates the AlbumQueries adapter on the first Loaded
 * state, restores a saved scroll position, and sends the adapter's item clicks into eventRelay.
 * When a photo is selected, the uri of the first visible item is saved per bucket before the event
 * goes on. The item-click subscription is disposed on detach and made again by the next Loaded
 * render.
 */
package com.cyvedor.pictapgo.ui.pic.singlealbum

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.widget.AdapterSpanSizeLookup
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.getContextColorStateList
import com.cyvedor.pictapgo.util.isNotDisposed
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotterknife.bindView

class SingleAlbumView @JvmOverloads
constructor(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {
  private val back: TextView by bindView(R.id.single_album_back)
  private val tap: TextView by bindView(R.id.single_album_tap)
  private val recyclerView: RecyclerView by bindView(R.id.single_album_recycler_view)
  // Fed by the adapter's item-click subscription in render; since it is a relay and not a Subject,
  // that subscription can be disposed and replaced while events stays subscribed to it.
  private val eventRelay: PublishRelay<SingleAlbumUiEvent> = PublishRelay.create()

  // Starts out disposed, so the first Loaded render sees isDisposed and subscribes.
  private var disposable: Disposable = Disposables.disposed()
  private var singleGalleryAdapter: AlbumQueries? = null

  // Set on every render and read when a SelectPhoto passes through events, to key the saved uri by
  // album.
  private var bucketId: String = ""
  // Built on first access and not synchronized, so it must be read on the main thread;
  // layoutManager, declared below, is only used when the lambda runs, after construction.
  val events: Observable<SingleAlbumUiEvent> by lazy(LazyThreadSafetyMode.NONE) {
    Observable.merge<SingleAlbumUiEvent>(
        back.clicks().map { SingleAlbumUiEvent.Cancel },
        tap.clicks().map { SingleAlbumUiEvent.ShowEditor },
        eventRelay.doOnNext {
          when (it) {
            is SingleAlbumUiEvent.SelectPhoto -> {
              // Remember the first visible item so the album can be restored to it.
              val firstVisiblePos: Int = layoutManager.findFirstVisibleItemPosition()
              // NO_POSITION means no item is laid out, so nothing is saved or reset.
              if (firstVisiblePos == RecyclerView.NO_POSITION) return@doOnNext
              singleGalleryAdapter?.let { adapter ->
                val uri: String = adapter.uriAt(firstVisiblePos)?.toString() ?: run {
                  OnboardingPrefs.resetSingleAlbumVisible()
                  return@doOnNext
                }
                OnboardingPrefs.setSingleAlbumFirstVisible(bucketId, uri)
              }
            }
            else -> {}
          }
        }
    )
  }

  // Four columns, the same span count passed to AdapterSpanSizeLookup in render.
  private val layoutManager = GridLayoutManager(context, 4)

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      // Below API 24 the end drawable is tinted here with the text color selector.
      val rightDrawable: Drawable = tap.compoundDrawablesRelative[2].mutate()
      DrawableCompat.setTintList(rightDrawable, getContextColorStateList(R.color.text_color_selector))
      tap.setCompoundDrawablesRelative(null, null, rightDrawable, null)
    }
  }

  fun render(state: AlbumState) {
    bucketId = AlbumState.bucketIdOf(state)
    when (state) {
      is AlbumState.Loaded -> {
        tap.isEnabled = state.enableTap
        // The adapter and layout manager are set up only on the first Loaded state. Later renders
        // only swap the query and restore a disposed click subscription.
        if (singleGalleryAdapter == null) {
          singleGalleryAdapter = AlbumQueries(context, state.bucketId)
          layoutManager.spanSizeLookup = AdapterSpanSizeLookup(singleGalleryAdapter!!, 4)
          recyclerView.layoutManager = layoutManager
          recyclerView.adapter = singleGalleryAdapter

          // A stored uri string is parsed and looked up in the adapter; indexOf giving -1 means
          // the photo is not in this album, so no scroll happens.
          OnboardingPrefs.getOtherSingleAlbumId(bucketId)?.let { firstVisibleUriString ->
            val index = singleGalleryAdapter!!.indexOf(Uri.parse(firstVisibleUriString))
            if (index != -1) {
              recyclerView.scrollToPosition(index)
            }
          }
        }
        // Item clicks are pushed into eventRelay so they reach events. This is the subscription
        // disposed on detach, so a Loaded render after reattaching subscribes again.
        if (disposable.isDisposed) {
          disposable = singleGalleryAdapter!!.itemClicks()
              .map { SingleAlbumUiEvent.SelectPhoto(it) }
              .subscribe(eventRelay)
        }
        // Runs on every Loaded render, so a later state swaps the query without rebuilding the
        // adapter.
        singleGalleryAdapter!!.setQuery(AlbumQueries.queryFor(context, state.bucketId))
      }
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Only a live subscription is disposed; the disposed placeholder is left as is.
    if (disposable.isNotDisposed()) {
      disposable.dispose()
    }
  }
}
