/*
 * Runs the photo edit screen. On each attach it binds an EditView to the app's edit domain: it
 * renders the domain's view states and turns the view's user events into navigation, dialogs,
 * in-app purchases, analytics, saved preferences or actions sent to the editor. The view's event
 * stream is shared, so the many per-event subscriptions use one upstream subscription. Those
 * subscriptions live in a CompositeDisposable that is cleared on detach and filled again on the
 * next attach. A separate subscription to the view states, with no consumer, lasts from the first
 * attach until onDestroy. A long press opens either a recipe menu (rename, delete, export) or a
 * favorites menu, and exports run off the main thread before the share intent is started.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog as SupportAlertDialog
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.ProcessState
import com.cyvedor.pictapgo.crop.EditEvent.AddStep
import com.cyvedor.pictapgo.crop.EditEvent.ChangeUi
import com.cyvedor.pictapgo.crop.EditEvent.Redo
import com.cyvedor.pictapgo.crop.EditEvent.Undo
import com.cyvedor.pictapgo.crop.EditEvent.ShowAdjustment
import com.cyvedor.pictapgo.crop.EditEvent.SliderChangeCompleted
import com.cyvedor.pictapgo.crop.EditEvent.SliderChanged
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.ui.BaseActivity
import com.cyvedor.pictapgo.ui.go.share.ShareController
import com.cyvedor.pictapgo.ui.misc.SettingsSectionController
import com.cyvedor.pictapgo.ui.tap.crop.CropController
import com.cyvedor.pictapgo.util.Action as AnalyticsEvent
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingPrefs as AppPreferences
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.dismissIfShowing
import com.cyvedor.pictapgo.util.getContextString
import com.cyvedor.pictapgo.util.isNotDisposed
import io.reactivex.rxkotlin.plusAssign
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.util.showKeyboard
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.io.File

class EditController : Controller() {
    /**
     * Set only while the style onboarding tip is on screen. Being non-null stops onAttach from
     * showing a second copy, and onDetach resets it to null.
     */
    private var onboardingStyleDialog: AlertDialog? = null
    /**
     * The refine tip is created lazily from the view-state stream, at most once per attach, and
     * follows the same null-as-guard rule as the style tip.
     */
    private var onboardingRefineDialog: AlertDialog? = null
    /**
     * Holds the blocking progress dialog of a running recipe export, so the export result and
     * onDetach can dismiss it.
     */
    private var recipeProgressDialog: SupportAlertDialog? = null
    /**
     * Starts as an already-disposed instance so that the first onAttach sees isDisposed and
     * subscribes.
     */
    private var domainSubscription: Disposable = Disposables.disposed()
    /**
     * Cleared rather than disposed in onDetach. A cleared CompositeDisposable accepts new
     * disposables, whereas a disposed one would dispose every later addition at once.
     */
    private val subscriptions: CompositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // The layout's root must be an EditView, because onAttach rejects any other view type.
        return inflater.inflate(R.layout.edit, container, false)
    }

    override fun onAttach(view: View) {
        if (view !is EditView) {
            // Every later call depends on EditView members (render, events), so a wrong layout
            // fails here at once, before any subscription exists.
            throw AssertionError("View must be EditView")
        }

        AnalyticsTracker.trackEvent(AnalyticsEvent.EditControllerShown)

        val editor = PicTapGoApp.instance.domainProvider.editDomain

        // Keeps one subscription to the view states across detach/attach cycles. The isDisposed
        // check makes sure a re-attach does not stack a second one; only onDestroy ends it.
        if (domainSubscription.isDisposed) domainSubscription = editor.viewStates.subscribe()

        // Idle is removed before rendering because the Idle subscription below treats it as a
        // failed image load and shows an error instead.
        subscriptions += editor.viewStates
                .filter(ResultPredicate)
                .compose(transformer)
                .subscribe {
                    view.render(it)
                    // The refine tip shows when an Adjustments state with type 1 arrives, the tip
                    // has not been marked as shown, and no tip dialog is open yet in this attach.
                    if (it is EditState.Adjustments && it.type == 1 &&
                            !AppPreferences.isOnboardingShown(AppPreferences.OnboardingKey.KEY_ONBOARDING_REFINE) &&
                            onboardingRefineDialog == null) {
                        onboardingRefineDialog = OnboardingDialogs.createOnboardingDialog(view.context,
                                AppPreferences.OnboardingKey.KEY_ONBOARDING_REFINE)
                        onboardingRefineDialog!!.show()
                    }
                }

        // The style tip is checked once per attach rather than per state, so it can appear before
        // any state arrives.
        if (!AppPreferences.isOnboardingShown(AppPreferences.OnboardingKey.KEY_ONBOARDING_STYLE) && onboardingStyleDialog == null) {
            onboardingStyleDialog = OnboardingDialogs.createOnboardingDialog(view.context, AppPreferences.OnboardingKey.KEY_ONBOARDING_STYLE)
            onboardingStyleDialog!!.show()
        }

        // Idle is treated as a failed image load. The dialog cannot be cancelled, so the only way
        // out is OK, which pops this controller through the router.
        subscriptions += editor.viewStates.ofType(ProcessState.Idle::class.java)
                .subscribe {
                    SupportAlertDialog.Builder(view.context)
                            .setTitle(R.string.error_loading_image_title)
                            .setMessage(R.string.error_loading_image_message)
                            .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { click, _ ->
                                router.handleBack()
                                click.dismiss()
                            })
                            .setCancelable(false)
                            .show()
                }

        // share() multicasts one subscription to view.events among all the ofType and filter
        // chains below, so each event is delivered to every chain once.
        val events = view.events.share()

        subscriptions += events
                .ofType(EditEvent.Dismiss::class.java)
                .subscribe { router.handleBack() }

        subscriptions += events
                .ofType(EditEvent.ShowHelp::class.java)
                .subscribe {
                    // Help opens the settings section with a vertical transition and the
                    // constructor flag set to true.
                    router.pushController(RouterTransaction.with(SettingsSectionController(true)).withChangeHandler(VerticalChangeHandler()))

                }

        subscriptions += events
                .ofType(EditEvent.ShowCrop::class.java)
                .filter {
                    // Only continue when the full-size original can be loaded; the test bitmap is freed right away
                    val originalBitmap = editor.originalFullSizeImage.bitmap
                    val hasOriginal = originalBitmap != null
                    originalBitmap?.recycle()
                    hasOriginal
                }
                .subscribe {
                    // Reached only when the filter above found a loadable full-size original.
                    router.pushController(RouterTransaction.with(CropController()).withChangeHandler(VerticalChangeHandler()))
                }

        subscriptions += events
                .ofType(EditEvent.ShowShare::class.java)
                .filter {
                    // Same check as for ShowCrop. Navigation to sharing happens only when the
                    // full-size original loads, and the bitmap is freed at once because only its
                    // presence matters.
                    val originalBitmap = editor.originalFullSizeImage.bitmap
                    val hasOriginal = originalBitmap != null
                    originalBitmap?.recycle()
                    hasOriginal
                }
                .subscribe {
                    // Sharing is pushed with a horizontal transition, while crop and help use
                    // vertical ones.
                    router.pushController(RouterTransaction.with(ShareController()).withChangeHandler(HorizontalChangeHandler()))
                }

        subscriptions += events
                .filter(UnlockEventFilter)
                .subscribe {
                    // Handles only the four unlock singletons let through by UnlockEventFilter.
                    // The three when blocks below must each list the same four events, and their
                    // else branches cannot be reached while the filter stays in step with them.
                    SupportAlertDialog.Builder(view.context)
                            .setTitle(R.string.unlock_more_filters)
                            .setMessage(when (it) {
                                        EditEvent.UnlockFacebook -> R.string.unlock_facebook
                                        EditEvent.UnlockInstagram -> R.string.unlock_instagram
                                        EditEvent.UnlockMailingList -> R.string.unlock_mailing_list
                                        EditEvent.UnlockTwitter -> R.string.unlock_twitter
                                        else -> throw IllegalArgumentException("Unhandled event")
                                    })
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.unlock, DialogInterface.OnClickListener { click, _ ->
                                val uri = Uri.parse(when (it) {
                                    EditEvent.UnlockFacebook -> "https://www.facebook.com/exampleapp/"
                                    EditEvent.UnlockInstagram -> "https://www.instagram.com/exampleapp/"
                                    EditEvent.UnlockMailingList -> "https://www.exampleapp.example/mailing-list?ref=exampleapp_android"
                                                           EditEvent.UnlockTwitter -> "https://twitter.com/exampleapp"
                                                           else -> throw IllegalArgumentException("Unhandled event")
                                                       })
                                // The browser link opens before the preference is written, and the
                                // unlock flag is set as soon as the user taps Unlock, whatever
                                // happens in the opened page.
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                                // Each event stores its own boolean preference key set to true,
                                // which the rest of the app reads as that unlock.
                                AppPreferences.setBoolean(when (it) {
                                                                    EditEvent.UnlockFacebook -> "facebookLiked"
                                                                    EditEvent.UnlockInstagram -> "instagramFollowed"
                                                                    EditEvent.UnlockMailingList -> "mailingListJoined"
                                                                    EditEvent.UnlockTwitter -> "twitterFollowed"
                                                                    else -> throw IllegalArgumentException("Unhandled event")
                                                                }, true)
                                // After the flag is saved, the editor is asked to show the filter
                                // list again with the saved filter type, so the list is rebuilt
                                // with the new preference.
                                editor.actions.accept(ChangeUi(EditEvent.SelectFilters(AppPreferences.getFilterType())))
                                click.dismiss()
                            })
                            .show()
                }

        subscriptions += events
                .ofType(EditEvent.Ready::class.java)
                .subscribe {
                    // A Ready event starts the in-app purchase of the "bloom" product unless it is
                    // already owned. If it is owned, only an error is logged. The cast requires
                    // the host activity to be a BaseActivity.
                    if (!AppPreferences.isBloomOwned()) {
                        (activity as BaseActivity).requireBillingManager().purchase("bloom", "inapp")
                        AnalyticsTracker.trackEvent(AnalyticsEvent.PurchaseProduct("bloom"))
                    } else {
                        Log.e(EditController::class.java.simpleName, "Bloom is owned but we got a banner click event")
                    }
                }

        subscriptions += events
                .ofType(EditEvent.Loading::class.java)
                .subscribe {
                    // Loading follows the same pattern for the "mono" product: purchase and track
                    // it if not owned, otherwise only log.
                    if (!AppPreferences.isMonoOwned()) {
                        (activity as BaseActivity).requireBillingManager().purchase("mono", "inapp")
                        AnalyticsTracker.trackEvent(AnalyticsEvent.PurchaseProduct("mono"))
                    } else {
                        Log.e(EditController::class.java.simpleName, "Mono is owned but we got a banner click event")
                    }
                }

        subscriptions += events
                .ofType(EditEvent.Retry::class.java)
                .subscribe {
                    // Retry follows the same pattern for the "replichrome_mini" product.
                    if (!AppPreferences.isReplichromeMiniOwned()) {
                        (activity as BaseActivity).requireBillingManager().purchase("replichrome_mini", "inapp")
                        AnalyticsTracker.trackEvent(AnalyticsEvent.PurchaseProduct("replichrome_mini"))
                    } else {
                        Log.e(EditController::class.java.simpleName, "Replichrome Mini is owned but we got a banner click event")
                    }
                }


        // Undo always becomes the editor's Undo. UndoActionConsumer records it for analytics before
        // the action reaches the editor.
        subscriptions += events
                .ofType(EditEvent.Undo::class.java)
                .map(UndoActionMapper)
                .doOnNext(UndoActionConsumer)
                .subscribe(editor.actions)

        // Mirrors the Undo chain: each Redo event is mapped to the editor's Redo action, recorded
        // for analytics, then passed to editor.actions.
        subscriptions += events
                .ofType(EditEvent.Redo::class.java)
                .map(RedoActionMapper)
                .doOnNext(RedoActionConsumer)
                .subscribe(editor.actions)

        // Everything ForwardEventFilter lets through must match one branch of the when below. Any
        // other event type throws IllegalArgumentException and ends this subscription, so a new
        // EditEvent needs either an exclusion in the filter or a branch here.
        subscriptions += events
                .filter(ForwardEventFilter)
                .map {
                    when (it) {
                        is EditEvent.SelectAdjustment -> {
                            // A type of -1 means "restore the saved choice" and any other value is
                            // a new choice. Type 1 is shown but never saved, so
                            // SelectAdjustment(1) followed later by SelectAdjustment(-1) restores
                            // the last type other than 1.
                            if (it.type != -1) {
                                if (it.type != 1) {
                                    AppPreferences.setInt("adjustmentType", it.type)
                                }
                                ShowAdjustment(it)
                            } else {
                                ShowAdjustment(EditEvent.SelectAdjustment(AppPreferences.getAdjustmentType()))
                            }
                        }

                        is EditEvent.SelectFilters -> {
                            // Example: SelectFilters(3) saves 3 under "filterType" and forwards
                            // ChangeUi(SelectFilters(3)). A later SelectFilters(-1) reads 3 back
                            // and forwards ChangeUi(SelectFilters(3)).
                            if (it.type != -1) {
                                AppPreferences.setInt("filterType", it.type)
                                ChangeUi(it)
                            } else {
                                ChangeUi(EditEvent.SelectFilters(AppPreferences.getFilterType()))
                            }
                        }

                        is EditEvent.SelectMyStyle -> {
                            // Same save-or-restore rule as filters, under the "myStyleType" key.
                            if (it.type != -1) {
                                AppPreferences.setInt("myStyleType", it.type)
                                ChangeUi(it)
                            } else {
                                ChangeUi(EditEvent.SelectMyStyle(AppPreferences.getMyStyleType()))
                            }
                        }

                        is EditEvent.AdjustmentChanged -> {
                            // Live slider movement is forwarded without analytics, because only
                            // the completed change is tracked below.
                            SliderChanged(it.type, it.value)
                        }

                        is EditEvent.AdjustmentChangeStopped -> {
                            // Analytics records the value as converted by editor.adjustmentValue
                            // for this type, while the editor action still carries the raw slider
                            // value.
                            val value = editor.adjustmentValue(it.type, it.value)
                            AnalyticsTracker.trackEvent(AnalyticsEvent.AdjustmentChanged(it.type, value))
                            SliderChangeCompleted(it.type, it.value)
                        }

                        is EditEvent.ApplyProcessing -> {
                            // Tracks the event source, the step's internal name and its localized
                            // title together, then asks the editor to add the step.
                            val type = it.source
                            val step = it.step.getName()
                            val name = it.step.getTitle(view.context)
                            AnalyticsTracker.trackEvent(AnalyticsEvent.ApplyProcessing(type, step, name))
                            AddStep(it.step)
                        }

                        else -> throw IllegalArgumentException("Unhandled event")
                    }
                }
                .subscribe(editor.actions)

        subscriptions += events
                .ofType(EditEvent.LongClickProcessing::class.java)
                .subscribe {
                    // The dialog title is always the step's localized title. What the menu offers
                    // depends on the state the long press came from and on whether the step is a
                    // favorite.
                    val builder = SupportAlertDialog.Builder(view.context)
                            .setTitle(it.step.getTitle(view.context))

                    val state = it.triggeringState

                    // MyStyle with type 2 gets the recipe-management menu. Every other case gets
                    // the add-to-favorites or remove-from-favorites choice.
                    if (state is EditState.MyStyle && state.type == 2) {
                        val items = arrayOf(view.getContextString(R.string.rename_recipe),
                                view.getContextString(R.string.delete_recipe),
                                view.getContextString(R.string.export_recipe),
                                view.getContextString(R.string.export_all_recipe),
                                view.getContextString(R.string.cancel))

                        // The option index passed to the listener is a position in the items
                        // array, so the when cases 0 to 4 must keep the same order as that array.
                        builder.setAdapter(ArrayAdapter(view.context, R.layout.options_list_item, items),
                                DialogInterface.OnClickListener { click, process ->
                                    when (process) {
                                        0 -> {
                                            // The rename dialog shows the old title as the hint,
                                            // not as prefilled text, so the field starts empty.
                                            val renameBuilder = SupportAlertDialog.Builder(view.context)
                                                    .setTitle(view.context.getString(R.string.rename_recipe_name, it.step.getTitle(view.context)))
                                                    .setMessage(R.string.rename_recipe_message)
                                                    .setNeutralButton(R.string.cancel, null)
                                            val editText = EditText(view.context)
                                            editText.hint = it.step.getTitle(view.context)
                                            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                            renameBuilder.setView(editText)
                                            renameBuilder.setPositiveButton(R.string.rename, DialogInterface.OnClickListener { click, _ ->
                                                val oldName = it.step.getName()
                                                val oldTitle = it.step.getTitle(view.context)
                                                // The new name is passed to the recipe store exactly
                                                // as typed, without trimming or checks in this
                                                // class.
                                                val newName = editText.text.toString()
                                                PicTapGoApp.instance.recipeStore.renameRecipe(oldName, newName)
                                                // Selecting the same MyStyle type again asks the
                                                // editor to rebuild the list, so the renamed recipe
                                                // appears with its new name.
                                                editor.actions.accept(ChangeUi(EditEvent.SelectMyStyle(state.type)))
                                                AnalyticsTracker.trackEvent(AnalyticsEvent.RenameRecipe(oldName, oldTitle, newName))
                                                click.dismiss()
                                            })
                                            renameBuilder.show()
                                            // Focus and the soft keyboard are requested 300 ms
                                            // after show() rather than at once, after the dialog
                                            // window has had time to appear.
                                            view.postDelayed({
                                                                 editText.requestFocus()
                                                                 editText.showKeyboard()
                                                             }, 300)
                                        }
                                        1 -> {
                                            SupportAlertDialog.Builder(view.context)
                                                    .setTitle(view.context.getString(R.string.delete_recipe_name, it.step.getTitle(view.context)))
                                                    .setMessage(R.string.delete_recipe_message)
                                                    .setNeutralButton(R.string.cancel, null)
                                                    .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { click, _ ->
                                                        val name = it.step.getName()
                                                        val title = it.step.getTitle(view.context)
                                                        PicTapGoApp.instance.recipeStore.deleteRecipe(name)
                                                        // As with rename, the current MyStyle list is
                                                        // selected again after the deletion so the editor
                                                        // shows the list without the deleted recipe.
                                                        editor.actions.accept(ChangeUi(EditEvent.SelectMyStyle(state.type)))
                                                        AnalyticsTracker.trackEvent(AnalyticsEvent.DeleteRecipe(name, title))
                                                        click.dismiss()
                                                    })
                                                    .show()

                                        }
                                        2 -> {
                                            // The progress dialog cannot be cancelled and is kept
                                            // in the field, so the export result or onDetach can
                                            // close it.
                                            recipeProgressDialog = SupportAlertDialog.Builder(view.context)
                                                    .setView(ProgressBar(view.context))
                                                    .setCancelable(false)
                                                    .create()
                                            recipeProgressDialog!!.show()
                                            // The recipe file lookup runs on the IO scheduler.
                                            // Both a missing file and a thrown error become Unit,
                                            // so the main-thread subscriber only has to tell a
                                            // File apart from Unit.
                                            Observable
                                                    .just(Unit)
                                                    .map { _ -> RecipeRepository.getRecipeFile(it.step.getName()) ?: Unit }
                                                    .onErrorReturnItem(Unit)
                                                    .subscribeOn(RxSchedulers.ioScheduler())
                                                    .observeOn(RxSchedulers.mainThreadScheduler())
                                                    .subscribe {
                                                        // The field is cleared after dismissal so the next
                                                        // export creates a new dialog.
                                                        if (recipeProgressDialog != null)
                                                            recipeProgressDialog!!.dismissIfShowing()
                                                        recipeProgressDialog = null
                                                        // A Unit (no file) means the export failed and only the
                                                        // error dialog is shown. Otherwise the file is
                                                        // shared through a FileProvider URI whose authority
                                                        // is PicTapGoFileProvider's class name. The provider
                                                        // must be declared under that same authority for
                                                        // getUriForFile to succeed.
                                                        if (it is File) {
                                                            // The single recipe is offered through a chooser
                                                            // with a custom recipe MIME type and a content URI
                                                            // rather than a file path.
                                                            val recipeIntent = Intent(Intent.ACTION_SEND)
                                                            recipeIntent.type = "application/pictapgo-recipe"
                                                            recipeIntent.putExtra(Intent.EXTRA_STREAM,
                                                                    FileProvider.getUriForFile(PicTapGoApp.instance,
                                                                            PicTapGoFileProvider::class.java.name, it))
                                                            startActivity(Intent.createChooser(recipeIntent,
                                                                    view.getContextString(R.string.share_recipe_using)))
                                                        } else {
                                                            SupportAlertDialog.Builder(view.context)
                                                                    .setTitle(R.string.export_error_title)
                                                                    .setMessage(R.string.export_error_message_recipe)
                                                                    .setPositiveButton(R.string.ok, null)
                                                                    .show()
                                                        }
                                                    }
                                        }
                                        // Exporting all recipes follows the single-recipe flow,
                                        // but CacheFileMapper builds one pack file from every
                                        // recipe and a pack MIME type is used.
                                        3 -> {
                                            recipeProgressDialog = SupportAlertDialog.Builder(view.context)
                                                    .setView(ProgressBar(view.context))
                                                    .setCancelable(false)
                                                    .create()
                                            recipeProgressDialog!!.show()
                                            Observable
                                                    .just(Unit)
                                                    .map(CacheFileMapper)
                                                    .onErrorReturnItem(Unit)
                                                    .subscribeOn(RxSchedulers.ioScheduler())
                                                    .observeOn(RxSchedulers.mainThreadScheduler())
                                                    .subscribe {
                                                        // Same dismiss-then-clear step as for the single
                                                        // recipe export.
                                                        if (recipeProgressDialog != null)
                                                            recipeProgressDialog!!.dismissIfShowing()
                                                        recipeProgressDialog = null
                                                        if (it is File) {
                                                            val recipeIntent = Intent(Intent.ACTION_SEND)
                                                            recipeIntent.type = "application/pictapgo-recipe-pack"
                                                            recipeIntent.putExtra(Intent.EXTRA_STREAM,
                                                                    FileProvider.getUriForFile(PicTapGoApp.instance,
                                                                            PicTapGoFileProvider::class.java.name, it))
                                                            startActivity(Intent.createChooser(recipeIntent,
                                                                    view.getContextString(R.string.share_recipes_using)))
                                                        } else {
                                                            SupportAlertDialog.Builder(view.context)
                                                                    .setTitle(R.string.export_error_title)
                                                                    .setMessage(R.string.export_error_message_recipe_pack)
                                                                    .setPositiveButton(R.string.ok, null)
                                                                    .show()
                                                        }
                                                    }
                                        }
                                        // The Cancel entry only falls through to the dismiss
                                        // below.
                                        4 -> {
                                            // intentional no action
                                        }
                                        else -> throw IllegalArgumentException("Unhandled option")
                                    }
                                    // Runs after every option, so the list dialog closes even
                                    // while a rename, delete or export dialog opens on top of it.
                                    click.dismiss()
                                })
                    } else if (editor.adjustments.isFavorite(it.step.getName())) {
                        // Removing a favorite rebuilds the list only when the press came from
                        // Filters or MyStyle. Any other state leaves the screen as it is.
                        builder.setNegativeButton(R.string.remove_from_favorites, DialogInterface.OnClickListener { click, _ ->
                            editor.adjustments.removeFavorite(it.step.getName())
                            when (state) {
                                is EditState.Filters -> editor.actions.accept(ChangeUi(EditEvent.SelectFilters(state.type)))
                                is EditState.MyStyle -> editor.actions.accept(ChangeUi(EditEvent.SelectMyStyle(state.type)))
                                else -> Unit
                            }
                            click.dismiss()
                        })
                        builder.setNeutralButton(R.string.cancel, null)
                    } else {
                        // Adding a favorite does not ask the editor to redraw anything.
                        builder.setPositiveButton(R.string.addToFavorites, DialogInterface.OnClickListener { click, _ ->
                            editor.adjustments.addFavorite(it.step.getName())
                            click.dismiss()
                        })
                        builder.setNeutralButton(R.string.cancel, null)
                    }

                    builder.show()
                }
    }

    override fun onDetach(view: View) {
        // clear() disposes every subscription made in onAttach while keeping the composite
        // reusable for the next attach. domainSubscription is not touched here.
        subscriptions.clear()
        // The dialogs go with the view's window. The tips show again on the next attach while
        // unseen.
        onboardingRefineDialog?.dismissIfShowing()
        onboardingRefineDialog = null
        // Resetting both tip fields to null lets onAttach create them again if they have still not
        // been marked as shown.
        onboardingStyleDialog?.dismissIfShowing()
        onboardingStyleDialog = null
        // Closes an export progress dialog still on screen when the view leaves its window.
        recipeProgressDialog?.dismissIfShowing()
    }

    override fun onDestroy() {
        // Ends the view-state subscription made on the first attach, since no later attach can
        // happen after destroy.
        if (domainSubscription.isNotDisposed()) domainSubscription.dispose()
    }

    /**
     * Passes every state except Idle, which has its own error-dialog subscription.
     */
    private object ResultPredicate : Predicate<ProcessState> {
        override fun test(result: ProcessState): Boolean {
            return result != ProcessState.Idle
        }
    }

    /**
     * Undo carries no data; it always maps to the editor's single Undo action.
     */
    private object UndoActionMapper : Function<EditEvent.Undo, Undo> {
        override fun apply(event: EditEvent.Undo): Undo {
            return Undo
        }
    }

    /**
     * Side effect only: records the undo analytics event for each Undo before the action is passed
     * on.
     */
    private object UndoActionConsumer : Consumer<Undo> {
        override fun accept(action: Undo?) {
            AnalyticsTracker.trackEvent(AnalyticsEvent.Undo)
        }
    }

    /**
     * Redo always maps to the editor's single Redo action.
     */
    private object RedoActionMapper : Function<EditEvent.Redo, Redo> {
        override fun apply(event: EditEvent.Redo): Redo {
            return Redo
        }
    }

    /**
     * Side effect only: records the redo analytics event for each Redo.
     */
    private object RedoActionConsumer : Consumer<Redo> {
        override fun accept(action: Redo?) {
            AnalyticsTracker.trackEvent(AnalyticsEvent.Redo)
        }
    }

    /**
     * Compares by identity against the four unlock singletons. Only these reach the unlock dialog,
     * which keeps its when branches complete.
     */
    private object UnlockEventFilter : Predicate<EditEvent> {
        override fun test(item: EditEvent): Boolean {
            return item === EditEvent.UnlockFacebook || item === EditEvent.UnlockInstagram || item === EditEvent.UnlockMailingList || item === EditEvent.UnlockTwitter
        }
    }

    /**
     * Lets through every event except LongClickProcessing and the listed singletons, each of which
     * has its own subscription in onAttach. Any event that passes must be handled by the
     * forwarding map, or that map throws.
     */
    private object ForwardEventFilter : Predicate<EditEvent> {
        override fun test(it: EditEvent): Boolean {
            return !(it is EditEvent.LongClickProcessing || it in arrayOf(
                    EditEvent.Dismiss,
                    EditEvent.ShowShare,
                    EditEvent.Undo,
                    EditEvent.Redo,
                    EditEvent.UnlockFacebook,
                    EditEvent.UnlockInstagram,
                    EditEvent.UnlockMailingList,
                    EditEvent.UnlockTwitter,
                    EditEvent.Ready,
                    EditEvent.Loading,
                    EditEvent.Retry,
                    EditEvent.ShowHelp,
                    EditEvent.ShowCrop))
        }
    }

    /**
     * Exports every recipe into a single file. It runs on whichever scheduler the surrounding
     * chain assigns, not on the caller's thread.
     * A failed export gives Unit instead of a file, because RxJava 2 cannot carry null.
     */
    private object CacheFileMapper : Function<Unit, Any> {
        override fun apply(unit: Unit): Any {
            return RecipeRepository.exportRecipesZip() ?: Unit
        }
    }
}
