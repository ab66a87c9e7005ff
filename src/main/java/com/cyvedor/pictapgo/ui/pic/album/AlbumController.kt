/*
 * Drives the album screen under a Conductor router. It inflates the album layout. Each time the
 * view attaches, it renders a Loaded state whose flag comes from the edit domain's pending state,
 * then turns the view's events into navigation: back goes to the router, edit pushes an
 * EditController, and choosing an album pushes a SingleAlbumController for that bucket id.
 * Subscriptions stay in disposables from onAttach until onDetach clears them.
 */
package com.cyvedor.pictapgo.ui.pic.album

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.pic.singlealbum.SingleAlbumController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import io.reactivex.rxkotlin.plusAssign
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.disposables.CompositeDisposable

/**
 * Holds every subscription made in onAttach so that onDetach can act on all of them at once.
 */
class AlbumController : Controller() {

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false because the router adds the returned view to the container itself.
        return inflater.inflate(R.layout.album, container, false)
    }

    override fun onAttach(view: View) {
        // onAttach accepts only an AlbumView; any other view fails straight away with an AssertionError.
        if (view !is AlbumView) {
            throw AssertionError("View must be AlbumView")
        }
        AnalyticsTracker.trackEvent(Action.AlbumControllerShown)
        val editDomain = PicTapGoApp.instance.domainProvider.editDomain
        view.render(AlbumState.Loaded(editDomain.hasPendingState()))
        // share lets the three ofType subscriptions below use one subscription to view.events
        // instead of three.
        val sharedEvents = view.events.share()
        disposables += sharedEvents
                .ofType(AlbumEvent.BackEvent::class.java)
                .subscribe { _ -> router.handleBack() }
        disposables += sharedEvents
                .ofType(AlbumEvent.EditEvent::class.java)
                .subscribe { _ ->
                    router.pushController(RouterTransaction.with(EditController()).withChangeHandler(HorizontalChangeHandler()))
                }
        disposables += sharedEvents
                .ofType(AlbumEvent.SelectAlbum::class.java)
                .subscribe { event ->
                    router.pushController(RouterTransaction.with(SingleAlbumController(event.bucketId)).withChangeHandler(HorizontalChangeHandler()))
                }
    }

    override fun onDetach(view: View) {
        // clear, unlike dispose, leaves the composite usable, so the next onAttach can add new
        // subscriptions to it.
        disposables.clear()
    }
}
