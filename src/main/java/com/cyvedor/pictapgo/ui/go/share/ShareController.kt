/*
 * Runs the share screen by subscribing, on each attach, to the share domain's state to render the
 * view and to the view's events to route taps. Each tap leads to navigation, an outgoing share
 * intent or a store action. One bare state subscription outlives detach and is disposed only in
 * onDestroy, while the UI subscriptions are added in onAttach and cleared in onDetach. Most share
 * paths export the file from the store, wrap it in a FileProvider URI, start an activity and then
 * send SaveImage to the store.
 */
package com.cyvedor.pictapgo.ui.go.share

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.design.widget.Snackbar
import android.support.v4.content.FileProvider
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.PhotoAction
import com.cyvedor.pictapgo.crop.ShareState as ShareResult
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.ui.TakePhotoActivity
import com.cyvedor.pictapgo.ui.go.saverecipe.SaveRecipeController
import com.cyvedor.pictapgo.ui.go.share.ShareAdapter.ShareItem
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.BackEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.CameraEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.EmailEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.GallerySaveEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.HomeEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.OpenInEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.SaveRecipeEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.SmsEvent
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.ShareType
import com.cyvedor.pictapgo.util.getContextString
import com.cyvedor.pictapgo.util.isNotDisposed
import io.reactivex.rxkotlin.plusAssign
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.File
import java.lang.ref.WeakReference

class ShareController: Controller() {

    /**
     * Kept so this instance shows the onboarding dialog at most once; on a later attach it is
     * non-null and is not shown again.
     */
    private var onboardingDialog: AlertDialog? = null
    /**
     * Starts already disposed so the first onAttach subscribes; the subscriber has no consumer and
     * only keeps the state stream subscribed between detach and destroy.
     */
    private var domainSubscription: Disposable = Disposables.disposed()
    /**
     * Cleared, not disposed, in onDetach, so the same container can take new subscriptions on the
     * next attach.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.share, container, false)
    }

    override fun onAttach(view: View) {
        // ShareStateConsumer's cast and the use of view.events below both depend on this layout
        // inflating a ShareView.
        if (view !is ShareView) throw AssertionError("View must be ShareView")

        AnalyticsTracker.trackEvent(Action.ShareControllerShown)

        val store = PicTapGoApp.instance.domainProvider.shareDomain

        // Subscribes only when no live subscription exists, so repeated attaches don't stack
        // subscriptions.
        if (domainSubscription.isDisposed) {
            domainSubscription = store.state.subscribe()
        }

        // ResultFilter drops Idle here; every other result is turned into a view state and
        // rendered.
        disposables += store.state
                .filter(ResultFilter)
                .compose(createStateTransformer())
                .subscribe(ShareStateConsumer(view))

        // Nothing left to share after a restore, so go back to the home screen
        disposables += store.state
                .ofType(ShareResult.Idle::class.java)
                .subscribe {
                    Snackbar.make(view, R.string.error_restoring, Snackbar.LENGTH_LONG).show()
                    router.setRoot(RouterTransaction.with(HomeController())
                            .withChangeHandler(HorizontalChangeHandler()))
                }

        // Shows the dialog only while the share onboarding key is unrecorded and this instance has
        // not created one yet.
        if (!OnboardingPrefs.isOnboardingShown(OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_SHARE) && onboardingDialog == null) {
            onboardingDialog =
                    OnboardingDialogs.createOnboardingDialog(view.context, OnboardingPrefs.OnboardingKey.KEY_ONBOARDING_SHARE)
            onboardingDialog!!.show()
        }

        // share() multicasts the view's events, so all the branches below read from one upstream
        // subscription.
        val sharedEvents = view.events.share()

        disposables += sharedEvents
                .ofType(BackEvent::class.java)
                .subscribe { router.handleBack() }

        disposables += sharedEvents
                .ofType(HomeEvent::class.java)
                .subscribe {
                    router.setRoot(RouterTransaction.with(HomeController())
                            .withChangeHandler(HorizontalChangeHandler()))
                }

        disposables += sharedEvents
                .ofType(SaveRecipeEvent::class.java)
                .subscribe {
                    router.pushController(RouterTransaction.with(SaveRecipeController())
                            .withChangeHandler(VerticalChangeHandler()))
                }

        // Passes the activity weakly; the !! and the cast throw if there is no activity or it is
        // not a TakePhotoActivity.
        disposables += sharedEvents
                .ofType(CameraEvent::class.java)
                .map { PhotoAction.UsePhoto(WeakReference(activity!! as TakePhotoActivity)) }
                .subscribe(store.actions)

        // The filter keeps social events, the mapper yields the target package and logs it, the
        // image is sent to that package, and then SaveImage goes to the store.
        disposables += sharedEvents
                .filter(SocialEventFilter)
                .map(PackageNameMapper)
                .map { packageName -> sendImageToPackage(packageName, store.exportFile()); PhotoAction.SaveImage }
                .subscribe(store.actions)

        disposables += sharedEvents
                .ofType(GallerySaveEvent::class.java)
                .map(GallerySaveMapper(view))
                .subscribe(store.actions)

        // If no app can handle the email intent, a snackbar is shown instead, but the share is
        // still logged and SaveImage is still sent.
        disposables += sharedEvents
                .ofType(EmailEvent::class.java)
                .map {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                    intent.data = Uri.parse("mailto:")
                    val emailString = "<p>-- ${view.getContextString(R.string.edited_with_pictapgo)} --</P>"
                    // Html.fromHtml(String) is deprecated from API 24, so newer devices use the
                    // overload that takes legacy mode.
                    val body = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(emailString, Html.FROM_HTML_MODE_LEGACY)
                    } else @Suppress("DEPRECATION") Html.fromHtml(emailString)
                    intent.putExtra(Intent.EXTRA_TEXT, body)
                    intent.type = "application/image"
                    // The authority is the provider class's fully qualified name, so it has to
                    // match the authority that FileProvider is registered under.
                    val uri = FileProvider.getUriForFile(PicTapGoApp.instance,
                            PicTapGoFileProvider::class.java.name, store.exportFile())
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    if (intent.resolveActivity(view.context.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        Snackbar.make(view, R.string.unable_to_send_email, Snackbar.LENGTH_LONG).show()
                    }
                    AnalyticsTracker.trackEvent(Action.Share(ShareType.EMAIL))
                    PhotoAction.SaveImage
                }
                .subscribe(store.actions)

        // MMS-style share with an empty address extra, the signature line as sms_body and the
        // exported image as a JPEG stream.
        disposables += sharedEvents
                .ofType(SmsEvent::class.java)
                .map {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra("address", "")
                    intent.putExtra("sms_body", view.getContextString(R.string.edited_with_pictapgo))
                    val uri = FileProvider.getUriForFile(PicTapGoApp.instance,
                            PicTapGoFileProvider::class.java.name, store.exportFile())
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.type = "image/jpeg"
                    startActivity(intent)
                    AnalyticsTracker.trackEvent(Action.Share(ShareType.MMS))
                    PhotoAction.SaveImage
                }
                .subscribe(store.actions)

        // Offers a chooser of every app that accepts a JPEG stream, titled with the
        // share_image_using string.
        disposables += sharedEvents
                .ofType(OpenInEvent::class.java)
                .map {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/jpeg"
                    val uri = FileProvider.getUriForFile(PicTapGoApp.instance,
                            PicTapGoFileProvider::class.java.name, store.exportFile())
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    startActivity(Intent.createChooser(intent, view.getContextString(
                            R.string.share_image_using)))
                    AnalyticsTracker.trackEvent(Action.Share(ShareType.OPEN_IN))
                    PhotoAction.SaveImage
                }
                .subscribe(store.actions)
    }

    override fun onDetach(view: View) {
        // Disposes the current UI subscriptions but leaves the container reusable for the next
        // onAttach.
        disposables.clear()
    }

    override fun onDestroy() {
        // Ends the long-lived state subscription made in onAttach.
        if (domainSubscription.isNotDisposed()) {
            domainSubscription.dispose()
        }
    }

    /**
     * Setting intent.package makes the send resolve only to that app, with the file attached as a
     * JPEG stream.
     */
    private fun sendImageToPackage(packageName: String, file: File) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        val uri = FileProvider.getUriForFile(PicTapGoApp.instance,
                PicTapGoFileProvider::class.java.name, file)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.`package` = packageName
        startActivity(intent)
    }
    
    /**
     * Maps domain results to view states: StartLoading becomes Loading and Loaded becomes Loaded.
     * Each state carries the solid-background preference, the save-recipe flag, the filtered items
     * and whether the host is TakePhotoActivity. Idle is removed earlier by ResultFilter, and any
     * other result type throws.
     */
    private fun createStateTransformer(): ObservableTransformer<ShareResult, ShareState> {
        // Share targets are hidden when the flow was started from the camera
        val filterItems: (List<ShareItem>) -> List<ShareItem> =
                { resultShareItems ->
                    if (activity is TakePhotoActivity) {
                        // For example, when hosted by TakePhotoActivity, a Loaded result with
                        // three share items renders with none.
                        emptyList()
                    } else {
                        resultShareItems
                    }
                }
        return ObservableTransformer<ShareResult, ShareState> { results -> results.map { result ->
            when (result) {
                is ShareResult.StartLoading -> ShareState.Loading(OnboardingPrefs.isSolidBackground(),
                        result.showSaveRecipe, filterItems(result.shareItems),
                        activity is TakePhotoActivity)
                is ShareResult.Loaded -> ShareState.Loaded(
                        OnboardingPrefs.isSolidBackground(), result.showSaveRecipe,
                        filterItems(result.shareItems),
                        activity is TakePhotoActivity)
                else -> throw IllegalArgumentException("Unhandled result")
            }
        } }
    }
}
