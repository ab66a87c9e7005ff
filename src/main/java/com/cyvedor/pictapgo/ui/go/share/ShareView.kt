/*
 * Renders the share screen from a ShareState and merges its button clicks and share-option clicks
 * into one ShareEvent stream. Each render builds a new option adapter and subscribes the view's
 * relay to it, disposing the previous subscription. Detaching from the window drops that
 * subscription, and attaching restores it. Option clicks pass only while the state is Loaded.
 * Before that, only the latest click is kept, and the next render of a Loaded state replays it.
 */
package com.cyvedor.pictapgo.ui.go.share

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.go.share.ShareState.Companion.isTakePhotoState
import com.cyvedor.pictapgo.ui.widget.LargeImageView
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.setVisible
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotterknife.bindView

class ShareView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {
    /**
     * Null until the first render; the pic and option mappings in events read it at click time.
     */
    private var state: ShareState? = null
    /**
     * Holds one click at most, so a newer early click overwrites an older one.
     */
    private var pendingEvent: ShareEvent? = null
    private val backgroundImage: ImageView by bindView(R.id.go_background_image)
    private val tap: TextView by bindView(R.id.go_tap)
    private val pic: TextView by bindView(R.id.go_pic)
    private val finalImage: LargeImageView by bindView(R.id.go_final_image)
    private val progress: ProgressBar by bindView(R.id.go_progress_bar)
    private val saveRecipe: Button by bindView(R.id.go_save_recipe)
    private val shareOptions: RecyclerView by bindView(R.id.go_share_options)
    /**
     * Starts disposed so render and onAttachedToWindow can test it without a null check.
     */
    private var subscription: Disposable = Disposables.disposed()
    private val eventRelay: PublishRelay<ShareEvent> = PublishRelay.create()
    /**
     * Built once on first read without synchronization, so read it from the UI thread after the
     * layout is inflated, since it resolves the bound views.
     */
    val events: Observable<ShareEvent> by lazy(LazyThreadSafetyMode.NONE) {
        Observable.merge<ShareEvent>(
            tap.clicks().map { ShareEvent.BackEvent },
            pic.clicks().map { if (state.isTakePhotoState()) ShareEvent.CameraEvent else ShareEvent.HomeEvent },
            saveRecipe.clicks().map { ShareEvent.SaveRecipeEvent },
            // Share options are held back until the final image is ready; the last one is replayed on render.
            eventRelay.filter { event ->
                val loaded = state is ShareState.Loaded
                // Returning false drops the click from the stream for now; the replay goes back
                // through the relay and runs this filter again.
                if (!loaded) {
                    pendingEvent = event
                    Snackbar.make(this, R.string.final_image_rendering, Snackbar.LENGTH_LONG).show()
                }
                loaded
            }
        )
    }

    fun render(state: ShareState) {
        // Stored before the replay so the filter sees Loaded and lets the pending event through.
        this.state = state
        if (this.state is ShareState.Loaded) {
            val event = pendingEvent
            if (event != null) {
                // Cleared before accept, which delivers through the filter synchronously, so the
                // same event is not replayed twice.
                pendingEvent = null
                eventRelay.accept(event)
            }
        }
        pic.setText(
            if (state.isTakePhotoState()) {
                R.string.use_photo
            } else {
                R.string.pic
            }
        )
        val domainProvider = PicTapGoApp.instance.domainProvider
        val isLoading = state is ShareState.Loading
        // These when expressions must cover every ShareState subclass, so a new subclass needs a
        // branch here and in the two below.
        val solidBackground = when (state) {
            is ShareState.Loading -> state.solidBackground
            is ShareState.Loaded -> state.solidBackground
        }
        if (solidBackground) {
            // Cancelling first stops a pending load from filling the view after it is cleared.
            Picasso.get().cancelRequest(backgroundImage)
            backgroundImage.setImageBitmap(null)
        } else {
            Picasso.get().load(domainProvider.editDomain.activeBackground).fit().centerCrop().into(backgroundImage)
        }
        progress.setVisible(isLoading)
        val isLoaded = state is ShareState.Loaded
        // While loading, the final image view keeps whatever bitmap it already had.
        if (isLoaded) {
            finalImage.setImageBitmap(domainProvider.shareDomain.finalImage.getBitmap())
        }
        saveRecipe.setVisible(
            when (state) {
                is ShareState.Loading -> state.showSaveRecipe
                is ShareState.Loaded -> state.showSaveRecipe
            }
        )
        // A new adapter is built on every render, even when the items are unchanged.
        val adapter = ShareAdapter(
            when (state) {
                is ShareState.Loading -> state.shareItems
                is ShareState.Loaded -> state.shareItems
            }
        )
        shareOptions.adapter = adapter
        // Disposing cuts the old adapter off, so its cells no longer feed the relay.
        if (subscription.isNotDisposed()) {
            subscription.dispose()
        }
        // The relay acts as the Consumer, forwarding each option event into the filtered branch of
        // events.
        subscription = adapter.events.subscribe(eventRelay)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Options are laid out in four columns.
        shareOptions.layoutManager = GridLayoutManager(context, 4)
        // Before the first render there is no adapter, so nothing is subscribed here.
        shareOptions.adapter?.also {
            if (subscription.isDisposed) {
                subscription = (it as ShareAdapter).events.subscribe(eventRelay)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Until the view is attached again, option clicks do not reach the relay.
        if (subscription.isNotDisposed()) {
            subscription.dispose()
        }
    }
}
