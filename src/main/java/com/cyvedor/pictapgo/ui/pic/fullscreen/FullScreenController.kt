/*
 * A full-screen image screen that shows one image from the gallery (type 0) or from one album
 * bucket (type 1) at a given index. On attach it shares the view's event stream and splits it into
 * three subscriptions. Image-shown events, seeded with the current image, are turned into size and
 * date text and rendered. Back presses go to the router. Edit events swap in the editor and feed
 * the edit domain. All subscriptions sit in one CompositeDisposable that is cleared on detach, so
 * every attach builds them again from `currentIndex`.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.PermissionState
import com.cyvedor.pictapgo.ui.pic.fullscreen.FullScreenEvent.NewImageShown
import com.cyvedor.pictapgo.ui.pic.home.GalleryAdapter
import com.cyvedor.pictapgo.ui.pic.singlealbum.AlbumQueries
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.dismissIfShowing
import io.reactivex.rxkotlin.plusAssign
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.io.File

class FullScreenController(args: Bundle) : Controller(args) {
  /**
   * The bucket id is stored only for type 1; for any other type the key is absent and reads back
   * as "" below.
   */
  constructor(type: Int, initialIndex: Int, bucketId: String = "") :
      this(
          Bundle().apply {
            putInt("type", type)
            putInt("initialIndex", initialIndex)
            // only album browsing is scoped to a bucket
            if (type == 1) {
              putString("bucketId", bucketId)
            }
          })

  private val type = args.getInt("type")

  /**
   * Updated each time image info arrives, so a later attach queries and shows the last viewed
   * image rather than the initial one.
   */
  private var currentIndex: Int = args.getInt("initialIndex")

  private val bucketId: String = args.getString("bucketId", "")

  private var onboardingDialog: AlertDialog? = null

  private val disposables = CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.full_screen, container, false)
  }

  override fun onAttach(view: View) {
    // The layout's root must be a FullScreenView, since `events` and `render` come from it.
    if (view !is FullScreenView) {
      throw AssertionError("View must be FullScreenView")
    }

    AnalyticsTracker.trackEvent(Action.FullScreenControllerShown)

    // share() lets the three filtered streams below reuse one subscription to the view's events
    // instead of subscribing three times.
    val sharedEvents = view.events.share()

    // startWith queries the cursor while this chain is being built, so the current image's info is
    // produced at subscribe time without waiting for a swipe; no scheduler is applied, so the info
    // is computed on the emitting thread.
    disposables += sharedEvents
        .ofType(NewImageShown::class.java)
        .startWith(queryCurrentImage(view.context))
        .flatMap { event -> loadImageInfo(event.position, event.uri) }
        .subscribe {
          currentIndex = it.first
          view.render(FullScreenState.Loaded(it.second, it.third, type, currentIndex, bucketId))
        }

    disposables += sharedEvents
        .ofType(FullScreenEvent.BackPressed::class.java)
        .subscribe { router.handleBack() }

    // Mapping runs on the io scheduler, the router change on the main scheduler, then tracking and
    // handing off to the edit domain go back to io.
    disposables += sharedEvents
        .ofType(FullScreenEvent.Edit::class.java)
        .observeOn(RxSchedulers.ioScheduler())
        .map(EditEventMapper::mapEditEvent)
        .observeOn(RxSchedulers.mainThreadScheduler())
        .doOnNext {
          // Replacing the top controller puts the editor where this screen was, instead of
          // stacking it on top.
          router.replaceTopController(RouterTransaction.with(EditController()).withChangeHandler(HorizontalChangeHandler()))
        }
        .observeOn(RxSchedulers.ioScheduler())
        .doOnNext(EditImageConsumer)
        .subscribe(PicTapGoApp.instance.domainProvider.editDomain.actions)

    view.render(FullScreenState.Loading(type, currentIndex, bucketId))

    // The null check stops a second dialog while the first is showing.
    if (!OnboardingPrefs.isOnboardingShown(OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_BROWSE)
        && onboardingDialog == null) {
      onboardingDialog = OnboardingDialogs.createOnboardingDialog(view.context, OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_BROWSE)
      onboardingDialog!!.show()
    }
  }

  /**
   * On every activity resume this reports PermissionReady to the home domain's relay.
   */
  override fun onActivityResumed(activity: Activity) {
    PicTapGoApp.instance
        .domainProvider
        .homeDomain
        .actionRelay
        .accept(PermissionState.PermissionReady)
  }

  override fun onDetach(view: View) {
    // clear() rather than dispose(), because a disposed CompositeDisposable would immediately
    // dispose the subscriptions added on the next attach.
    disposables.clear()
    // The dialog goes with the view's window; the next attach shows it again while unseen.
    onboardingDialog?.dismissIfShowing()
    onboardingDialog = null
  }

  /**
   * A new ImageInfoMapper per event carries the position through to the Triple, so the subscriber
   * gets back the index that matches the info.
   */
  private fun loadImageInfo(position: Int, uri: Uri): Observable<Triple<Int, String, String>> {
    return Observable.just(uri).map { ImageInfoMapper(position).createInfo(it) }
  }

  /**
   * `use` closes the cursor even if reading throws. The DATA column's file path is wrapped as a
   * file Uri, and the mappers later read it back through uri.path.
   */
  @SuppressLint("Recycle")
  private fun queryCurrentImage(context: Context): NewImageShown {
    return when (type) {
      0 -> GalleryAdapter.query(context)
      1 -> AlbumQueries.query(context, bucketId)
      else -> throw IllegalArgumentException("Unhandled type")
    }.use {
      it.moveToPosition(currentIndex)
      NewImageShown(currentIndex, Uri.fromFile(File(it.getString(it.getColumnIndex(MediaStore.MediaColumns.DATA)))))
    }
  }
}
