/*
 * Drives the home screen: each attach maps the home domain's results through the transformer into
 * HomeView.render, sends storage-permission changes back into the domain's action relay, and turns
 * HomeView events into navigation or permission flows. Take-photo taps are paired with the camera
 * permission stream, so a tap either takes a photo or asks for permission. Photos taken by the
 * camera become NewImage actions on the edit domain and open the editor. Views must be attached
 * before the Snackbar, dialog and settings calls run, since they read view and activity with !!.
 */
package com.cyvedor.pictapgo.ui.pic.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.EditEvent
import com.cyvedor.pictapgo.crop.EditResult
import com.cyvedor.pictapgo.crop.PermissionState
import com.cyvedor.pictapgo.permission.CameraHandler
import com.cyvedor.pictapgo.permission.StoragePermissionHandler
import com.cyvedor.pictapgo.ui.misc.SettingsSectionController
import com.cyvedor.pictapgo.ui.pic.album.AlbumController
import com.cyvedor.pictapgo.ui.pic.fullscreen.FullScreenController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.addDisposable
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.BiFunction

/**
 * Holds two kinds of subscriptions: disposables is cleared in onDetach(view), while domainDisposable and
 * photoTakenDisposable outlive that and are disposed only in onDestroy().
 */
class HomeController : Controller() {
  /**
   * Never reset to null, so the welcome dialog is created and shown at most once per controller,
   * even while the onboarding flag is still unset.
   */
  private var welcomeDialog: AlertDialog? = null
  /**
   * Starts disposed so the first pass through onAttach(view) subscribes; after that the guard below keeps
   * exactly one subscription.
   */
  private var domainDisposable: Disposable = Disposables.disposed()
  private var photoTakenDisposable: Disposable = Disposables.disposed()
  private val disposables = CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.home, container, false)
  }

  override fun onAttach(view: View) {
    // Fails fast on any other layout and smart-casts view, so render and events can be used below.
    if (view !is HomeView) throw AssertionError("View must be HomeView")
    AnalyticsTracker.trackEvent(Action.HomeControllerShown)
    val domain = PicTapGoApp.instance.domainProvider.homeDomain
    // Without this check every pass would add another long-lived subscription to domain.actionResult.
    if (domainDisposable.isDisposed) {
      // An empty subscribe keeps one subscriber on actionResult that stays through detach and is
      // disposed only in onDestroy().
      domainDisposable = domain.actionResult.subscribe()
    }
    if (!OnboardingPrefs.isOnboardingShown(OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_WELCOME) && welcomeDialog == null) {
      welcomeDialog = OnboardingDialogs.createOnboardingDialog(view.context, OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_WELCOME)
      welcomeDialog!!.show()
    }
    // Renders every result as a HomeViewState; this subscription ends with each detach.
    disposables.addDisposable(domain.actionResult.compose(transformer).subscribe { view.render(it) })
    // CameraPermissionBlocked also reaches the transformer above, which hides the camera button;
    // this adds a Snackbar whose action opens the app settings.
    disposables.addDisposable(domain.actionResult.ofType(EditResult.CameraPermissionBlocked::class.java).subscribe {
      Snackbar.make(this@HomeController.view!!,
          R.string.camera_disabled_permission_required,
          Snackbar.LENGTH_LONG)
          .setAction(R.string.settings) { openAppSettings() }
          .show()
    })
    // A true value becomes Granted. A false value becomes StoragePermissionRequired, carrying
    // whether Android would show a rationale at that moment.
    disposables.addDisposable(StoragePermissionHandler.permissionUpdates()
        .map { enabled: Boolean ->
          if (enabled) PermissionState.Granted else {
            val rationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
            PermissionState.StoragePermissionRequired(rationale)
          }
        }
        .subscribe(domain.actionRelay))

    // share() lets the ofType branches below use one subscription to view.events instead of one
    // each.
    val shared = view.events.share()
    disposables.addDisposable(shared.ofType(HomeEvent.OpenGallery::class.java).subscribe {
      // If a rationale would be shown, the permission can still be asked for in-app; otherwise the
      // app's details settings screen is opened.
      if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        StoragePermissionHandler.requestPermission(router.activity as AppCompatActivity)
      } else {
        openAppSettings()
      }
    })
    disposables.addDisposable(shared.ofType(HomeEvent.ShowHelp::class.java).subscribe {
      router.pushController(RouterTransaction.with(SettingsSectionController(showHelp = false))
          .withChangeHandler(VerticalChangeHandler()))
    })
    disposables.addDisposable(shared.ofType(HomeEvent.ShowEditor::class.java).subscribe {
      router.pushController(RouterTransaction.with(EditController()).withChangeHandler(HorizontalChangeHandler()))
    })
    // Opens the full-screen viewer at the tapped photo's index.
    disposables.addDisposable(shared.ofType(HomeEvent.SelectPhoto::class.java).subscribe { event ->
      router.pushController(RouterTransaction.with(FullScreenController(0, event.index))
          .withChangeHandler(HorizontalChangeHandler()))
    })
    // Combines take-photo taps with the camera-enabled state
    disposables.addDisposable(Observable.combineLatest(shared.ofType(HomeEvent.TakePhoto::class.java),
        CameraHandler.permissionUpdates(),
        BiFunction { _: HomeEvent.TakePhoto, cameraEnabled: Boolean -> cameraEnabled })!!
        .subscribe { cameraEnabled ->
          if (cameraEnabled) {
            // combineLatest re-emits with the last tap whenever permission changes. For example, a
            // tap while disabled followed by an update to true lands here and takes a photo
            // without a second tap.
            CameraHandler.takePhoto(router.activity as AppCompatActivity)
          } else {
            // With a rationale, the user first sees an explaining dialog whose positive button
            // asks for the permission; otherwise the permission is requested directly.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
              AlertDialog.Builder(activity!!)
                  .setTitle(R.string.permission_required_title)
                  .setMessage(R.string.permission_required_camera_message)
                  .setPositiveButton(R.string.grant_permission) { _, _ ->
                    CameraHandler.requestPermission(router.activity as AppCompatActivity)
                  }
                  .setNeutralButton(R.string.cancel, null)
                  .show()
            } else {
              CameraHandler.requestPermission(router.activity as AppCompatActivity)
            }
          }
        })
    // Kept outside disposables, so it is not cleared in onDetach(view) and photos keep reaching the edit
    // domain until onDestroy().
    if (photoTakenDisposable.isDisposed) {
      // doOnNext runs before editDomain.actions receives the NewImage. So for each photo path, the
      // event is tracked and the editor is pushed first, then the image action is delivered.
      photoTakenDisposable = CameraHandler.photoTaken
          .map { absolutePath: String -> EditEvent.NewImage(absolutePath) }
          .doOnNext {
            AnalyticsTracker.trackEvent(Action.NewImage(it.photoPath))
            router.pushController(RouterTransaction.with(EditController()).withChangeHandler(HorizontalChangeHandler()))
          }
          .subscribe(PicTapGoApp.instance.domainProvider.editDomain.actions)
    }
    disposables.addDisposable(shared.ofType(HomeEvent.ShowAlbum::class.java).subscribe {
      router.pushController(RouterTransaction.with(AlbumController()).withChangeHandler(HorizontalChangeHandler()))
    })
  }

  override fun onActivityResumed(activity: Activity) {
    // Every resume of the host activity sends Granted to the home domain. This is the same value
    // the storage mapping sends when permission is enabled.
    PicTapGoApp.instance.domainProvider.homeDomain.actionRelay.accept(PermissionState.Granted)
  }

  /**
   * clear() rather than dispose() keeps the composite usable, so the next pass of onAttach(view) can add
   * to it again.
   */
  override fun onDetach(view: View) {
    disposables.clear()
  }

  override fun onDestroy() {
    // Ends the two subscriptions that onDetach(view) leaves running, each only if it is still
    // live.
    super.onDestroy()
    if (domainDisposable.isNotDisposed()) {
      domainDisposable.dispose()
    }
    if (photoTakenDisposable.isNotDisposed()) {
      photoTakenDisposable.dispose()
    }
  }

  /**
   * Opens the system app-details screen for this package by building a package: URI from the
   * activity's package name.
   */
  private fun openAppSettings() {
    val i = Intent()
    i.action = ACTION_APPLICATION_DETAILS_SETTINGS
    i.data = Uri.fromParts("package", activity!!.packageName, null)
    startActivity(i)
  }
}
