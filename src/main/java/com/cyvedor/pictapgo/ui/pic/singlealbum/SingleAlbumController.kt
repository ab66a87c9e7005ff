/*
 * Shows the photos of one album and turns the view's UI events into navigation. On attach it
 * renders a Loaded state built from the bucket id and whether the photo editor has pending state.
 * It then shares the view's event stream and routes Cancel to a back press, ShowEditor to
 * EditController and SelectPhoto to FullScreenController, pushing each with a horizontal
 * transition. Every subscription goes into one CompositeDisposable that is cleared on detach, so
 * each attach subscribes afresh.
 */
package com.cyvedor.pictapgo.ui.pic.singlealbum

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.PermissionState
import com.cyvedor.pictapgo.crop.PhotoEditor
import com.cyvedor.pictapgo.ui.pic.fullscreen.FullScreenController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingPrefs
import io.reactivex.rxkotlin.plusAssign
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.ofType

class SingleAlbumController(args: Bundle) : Controller(args) {
  /**
   * Puts the id into the args bundle, the only place the primary constructor reads it from.
   */
  constructor(bucketId: String) : this(Bundle().apply {
    putString("bucketId", bucketId)
  })

  /**
   * Throws if the bundle holds no "bucketId" string.
   */
  private val bucketId: String = args.getString("bucketId")!!
  private val disposables = CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
      inflater.inflate(R.layout.single_album, container, false)

  override fun onAttach(view: View) {
    // The root of the single_album layout must be a SingleAlbumView, since render and events are
    // only available on that type.
    if (view !is SingleAlbumView) {
      throw AssertionError("View must be SingleAlbumView")
    }
    AnalyticsTracker.trackEvent(Action.SingleAlbumControllerShown)

    val photoEditor: PhotoEditor = PicTapGoApp.instance.domainProvider.editDomain
    view.render(AlbumState.Loaded(photoEditor.hasPendingState(), bucketId))

    // share() lets the three ofType filters below use one upstream subscription to the view's
    // events instead of one each.
    val sharedEvents = view.events.share()
    disposables += sharedEvents
        .ofType<SingleAlbumUiEvent.Cancel>()
        .subscribe { router.handleBack() }
    disposables += sharedEvents
        .ofType<SingleAlbumUiEvent.ShowEditor>()
        .subscribe {
          router.pushController(RouterTransaction.with(EditController()).withChangeHandler(HorizontalChangeHandler()))
        }

    disposables += sharedEvents
        .ofType<SingleAlbumUiEvent.SelectPhoto>()
        .subscribe { event ->
          val transaction = RouterTransaction.with(FullScreenController(1, event.index, bucketId))
              .withChangeHandler(HorizontalChangeHandler())
          router.pushController(transaction)
        }
  }

  override fun onActivityResumed(activity: Activity) {
    // Each time the activity resumes, Granted is pushed to the home domain's action relay.
    PicTapGoApp.instance.domainProvider.homeDomain.actionRelay.accept(PermissionState.Granted)
  }

  override fun onDetach(view: View) {
    // clear() rather than dispose() keeps the composite usable, so the next onAttach can add new
    // subscriptions.
    disposables.clear()
  }

  override fun handleBack(): Boolean {
    // The saved first-visible photo is reset before the default back handling runs.
    OnboardingPrefs.resetSingleAlbumVisible()
    return super.handleBack()
  }
}
