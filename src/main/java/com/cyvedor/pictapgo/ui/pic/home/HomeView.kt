/*
 * Shows a home screen that turns clicks into one stream of HomeEvent values and draws each
 * HomeViewState. Button clicks map directly to events. Gallery item clicks pass through
 * eventRelay, so each photo selection also saves the uri of the first visible grid item. The first
 * Loaded render builds the adapter and asks OnboardingPrefs for a saved uri to scroll back to. The
 * item-click subscription exists only between a Loaded render and detaching from the window, so
 * after reattaching, a new Loaded render is needed before item clicks flow again.
 */
package com.cyvedor.pictapgo.ui.pic.home

import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.NO_POSITION
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.widget.AdapterSpanSizeLookup
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.getContextColorStateList
import com.cyvedor.pictapgo.util.hide
import com.cyvedor.pictapgo.util.hideAll
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.setVisible
import com.cyvedor.pictapgo.util.show
import com.cyvedor.pictapgo.util.showAll
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import kotterknife.bindView

class HomeView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    private val permissionLayout: ViewGroup by bindView(R.id.home_permission_issue_layout)
    private val permissionMessage: TextView by bindView(R.id.home_permission_issue_message)
    private val permissionGrant: Button by bindView(R.id.home_permission_grant)

    private val settings: ImageButton by bindView(R.id.home_settings)
    private val tap: TextView by bindView(R.id.home_tap)
    private val recyclerView: RecyclerView by bindView(R.id.home_recycler_view)
    private val camera: ImageButton by bindView(R.id.home_camera)
    private val folders: ImageButton by bindView(R.id.home_folders)

    private val eventRelay = PublishRelay.create<HomeEvent>()
    /**
     * LazyThreadSafetyMode.NONE builds the merged stream once, on the first read of events,
     * without locking, so that first read should happen on a single thread; every read then
     * returns the same Observable.
     */
    private val eventsLazy = lazy(LazyThreadSafetyMode.NONE) {
        Observable.mergeArray(
                permissionGrant.clicks().map { HomeEvent.OpenGallery },
                settings.clicks().map { HomeEvent.ShowHelp },
                tap.clicks().map { HomeEvent.ShowEditor },
                camera.clicks().map { HomeEvent.TakePhoto },
                folders.clicks().map { HomeEvent.ShowAlbum },
                eventRelay.doOnNext(Consumer {
                    // Remember the first visible item when a photo is selected
                    if (it is HomeEvent.SelectPhoto) {
                        // Before layout, or with no items, this is NO_POSITION and nothing is
                        // saved.
                        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                        if (firstVisiblePosition != NO_POSITION) {
                            // A null result from uriAt passes null to setString rather than
                            // skipping the save.
                            galleryAdapter?.also { adapter ->
                                val
                                        uri = adapter.uriAt(firstVisiblePosition)
                                OnboardingPrefs.setString("homeFirstVisible", uri?.toString())
                            }
                        }
                    }
                })
        )
    }
    /**
     * eventRelay is a PublishRelay, so a subscriber sees only selections made after it subscribed;
     * earlier item clicks are not replayed.
     */
    val events: Observable<HomeEvent>
        get() = eventsLazy.value


    private var galleryAdapter: GalleryAdapter? = null
    /**
     * Each row has FOLDER_COLUMNS spans, and AdapterSpanSizeLookup, set in render, decides how
     * many of them each item takes.
     */
    private val layoutManager = GridLayoutManager(context, FOLDER_COLUMNS)
    /**
     * It starts disposed, so the first Loaded render's isDisposed check passes and it subscribes.
     */
    private var subscription: Disposable = Disposables.disposed()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Tint the end drawable by hand on API levels below 24
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Index 2 is the end drawable, given relative order start, top, end, bottom. mutate
            // keeps the tint from reaching other users of the same drawable state.
            val drawable = tap.compoundDrawablesRelative[2].mutate()
            DrawableCompat.setTintList(drawable, getContextColorStateList(R.color.text_color_selector))
            tap.setCompoundDrawablesRelative(null, null, drawable, null)
        }
    }

    internal fun render(state: HomeViewState) {
        when (state) {
            is HomeViewState.StoragePermissionNeeded -> {
                // The tap text keeps its current visibility here; only the gallery controls give
                // way to the permission prompt.
                hideAll(settings, recyclerView, camera, folders)
                permissionLayout.show()

                permissionMessage.setText(state.message)
                permissionGrant.setText(state.grant)
            }

            is HomeViewState.Loaded -> {
                permissionLayout.hide()
                showAll(settings, recyclerView, folders)

                camera.setVisible(state.showCameraButton)

                tap.isEnabled = state.enableTap
                // Setup runs once, on the first Loaded state. Later renders only replace the
                // items and restore the click subscription.
                if (galleryAdapter == null) {
                    galleryAdapter = GalleryAdapter(context)
                    // The lookup wraps the adapter, so the adapter is created first, and the
                    // layout manager is set before the adapter is attached.
                    layoutManager.spanSizeLookup = AdapterSpanSizeLookup(galleryAdapter!!, FOLDER_COLUMNS)
                    recyclerView.layoutManager = layoutManager
                    recyclerView.adapter = galleryAdapter
                    val firstVisibleUriString = OnboardingPrefs.getHomeFirstVisible()
                    if (firstVisibleUriString != null) {
                        // If the saved uri is not in the adapter, indexOfUri gives NO_POSITION and
                        // the grid keeps its default position.
                        val posn = galleryAdapter!!.indexOfUri(Uri.parse(firstVisibleUriString))
                        if (posn != NO_POSITION) {
                            recyclerView.scrollToPosition(posn)
                        }
                    }
                }
                // Item clicks feed eventRelay, which events merges. A SelectPhoto there also saves
                // the first visible item. Detaching disposes this, so a later Loaded render after
                // reattaching subscribes again.
                if (subscription.isDisposed) {
                    subscription = galleryAdapter!!.itemClicks().map {
                        HomeEvent.SelectPhoto(it)
                    }.subscribe(eventRelay)
                }
                // Every Loaded render rebuilds the full item list from the context and replaces
                // the adapter's items, even when only tap or camera state changed.
                galleryAdapter!!.setItems(GalleryAdapter.createItems(context))
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Disposing here leaves subscription disposed, which is the signal render uses to
        // subscribe again.
        if (subscription.isNotDisposed()) {
            subscription.dispose()
        }
    }

    companion object {
        /**
         * The same count feeds both the GridLayoutManager and AdapterSpanSizeLookup, so the two
         * always agree on row width.
         */
        private const val FOLDER_COLUMNS = 4
    }
}
