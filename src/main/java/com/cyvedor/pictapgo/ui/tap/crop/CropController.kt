/*
 * Runs the crop screen by subscribing the CropView to the crop domain's state stream and sending
 * the view's user events into the domain's actions. Results other than Applied and Cancelled pass
 * through transformer into view states. Applied pops the screen; Cancelled shows an error snackbar
 * and resets the router to HomeController. Subscriptions made on each attach are cleared on
 * detach, while resultsDisposable keeps one subscription to domain.state open across attaches
 * until onDestroy.
 */
package com.cyvedor.pictapgo.ui.tap.crop

import android.app.AlertDialog
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.CropAction
import com.cyvedor.pictapgo.crop.CropState as CropResult
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.OnboardingPrefs.OnboardingKey
import com.cyvedor.pictapgo.util.addDisposable
import com.cyvedor.pictapgo.util.dismissIfShowing
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables

class CropController: Controller() {
    /**
     * Holds only subscriptions tied to the current view; onDetach clears rather than disposes it,
     * so it stays usable for the next attach.
     */
    private var disposables = CompositeDisposable()
    /**
     * Starts disposed so the first onAttach opens the long-lived subscription; later attaches find
     * it open and skip it.
     */
    private var resultsDisposable = Disposables.disposed()
    private var onboardingDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.crop, container, false)
    }

    override fun onAttach(view: View) {
        if (view !is CropView) {
            throw AssertionError("View must be CropView")
        }

        AnalyticsTracker.trackEvent(Action.CropControllerShown)

        val domain = PicTapGoApp.instance.domainProvider.cropDomain

        // Keeps the results stream subscribed until the controller itself is destroyed
        if (resultsDisposable.isDisposed) {
            resultsDisposable = domain.state.subscribe()
        }

        // The dialog is shown on attach only while the crop onboarding is unmarked, and at most
        // once per attach, because the field is reset to null only in onDetach.
        if (!OnboardingPrefs.isOnboardingShown(OnboardingKey.KEY_ONBOARDING_CROP) && onboardingDialog == null) {
            onboardingDialog = OnboardingDialogs.createOnboardingDialog(
                view.context,
                OnboardingKey.KEY_ONBOARDING_CROP
            )
            onboardingDialog!!.show()
        }

        // Applied and Cancelled are filtered out because transformer throws on any result other
        // than Idle, CropMode or RotateMode; the two subscriptions below handle them.
        disposables.addDisposable(domain.state
                .filter { result ->
                    result != CropResult.Applied && result != CropResult.Cancelled
                }
                .compose(transformer)
                .subscribe { state -> view.setState(state) })

        disposables.addDisposable(domain.state
                .ofType(CropResult.Applied::class.java)
                .subscribe { router.handleBack() })

        disposables.addDisposable(domain.state
                .ofType(CropResult.Cancelled::class.java)
                .subscribe {
                    // The snackbar is built on the current view before setRoot replaces this
                    // controller with HomeController.
                    Snackbar.make(view, R.string.error_restoring, Snackbar.LENGTH_LONG).show()
                    router.setRoot(RouterTransaction
                            .with(HomeController())
                            .withChangeHandler(HorizontalChangeHandler()))
                })

        // share() lets both subscriptions below use one subscription to view.events instead of one
        // each.
        val sharedEvents = view.events.share()

        disposables.addDisposable(sharedEvents
                .ofType(CropEvent.Back::class.java)
                .subscribe { router.handleBack() })

        // Back already goes to the router above, so it is dropped here; each remaining event
        // becomes one CropAction pushed into domain.actions.
        disposables.addDisposable(sharedEvents
                .filter { event -> event != CropEvent.Back }
                .map { event ->
                    when (event) {
                        CropEvent.Save -> CropAction.Apply
                        CropEvent.EnterRotateMode -> CropAction.ExitCropMode
                        is CropEvent.AspectChanged -> CropAction.ChangeAspect(event.newAspect)
                        is CropEvent.RotationChanged -> CropAction.ChangeRotation(event.newRotation)
                        CropEvent.RotateClockwise -> CropAction.ChangeRotationStep(true)
                        CropEvent.RotateAnticlockwise -> CropAction.ChangeRotationStep(false)
                        CropEvent.FlipHorizontal -> CropAction.FlipHorizontal
                        CropEvent.FlipVertical -> CropAction.FlipVertical
                        is CropEvent.Reset -> CropAction.Reset(event.isCropMode)
                        CropEvent.EnterCropMode -> CropAction.EnterCropMode
                        else -> throw IllegalArgumentException("Unhandled event - ${event.javaClass.simpleName}")
                    }
                }
                .subscribe(domain.actions))
    }

    /**
     * Only disposables and the dialog are touched here; resultsDisposable is handled solely in
     * onDestroy.
     */
    override fun onDetach(view: View) {
        // clear() disposes every per-attach subscription, so no callback reaches this view or the
        // router after detach.
        disposables.clear()
        // The dialog goes with the view's window; the next attach shows it again while unseen.
        onboardingDialog?.dismissIfShowing()
        onboardingDialog = null
    }
    /**
     * Closes the long-lived results subscription opened in onAttach; the check skips the call when
     * it was never opened or is already closed.
     */
    override fun onDestroy() {
        if (resultsDisposable.isNotDisposed()) {
            resultsDisposable.dispose()
        }
    }
}
