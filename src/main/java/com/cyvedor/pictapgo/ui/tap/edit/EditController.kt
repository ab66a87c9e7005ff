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
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.ProcessState
import com.cyvedor.pictapgo.crop.EditAction.AddStep
import com.cyvedor.pictapgo.crop.EditAction.ChangeUi
import com.cyvedor.pictapgo.crop.EditAction.Dismiss
import com.cyvedor.pictapgo.crop.EditAction.Reset
import com.cyvedor.pictapgo.crop.EditAction.ShowAdjustment
import com.cyvedor.pictapgo.crop.EditAction.SliderChangeCompleted
import com.cyvedor.pictapgo.crop.EditAction.SliderChanged
import com.cyvedor.pictapgo.data.PicTapGoFileProvider
import com.cyvedor.pictapgo.ui.BaseActivity
import com.cyvedor.pictapgo.ui.go.share.ShareController
import com.cyvedor.pictapgo.ui.misc.SettingsController
import com.cyvedor.pictapgo.ui.tap.crop.CropController
import com.cyvedor.pictapgo.util.AnalyticsEvent
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.AppPreferences
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.dismissIfShowing
import com.cyvedor.pictapgo.util.getContextString
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.plusAssign
import com.cyvedor.pictapgo.util.recipe.RecipeExporter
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
    private var onboardingStyleDialog: AlertDialog? = null
    private var onboardingRefineDialog: AlertDialog? = null
    private var recipeProgressDialog: SupportAlertDialog? = null
    private var domainSubscription: Disposable = Disposables.disposed()
    private val subscriptions: CompositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.edit, container, false)
    }

    override fun b(view: View) {
        if (view !is EditView) {
            throw AssertionError("View must be EditView")
        }

        AnalyticsTracker.trackEvent(AnalyticsEvent.ReloadImage)

        val editor = PicTapGoApp.instance().appComponent.editDomain

        // The domain subscription outlives the view-bound `subscriptions`. It is created here only
        // when the previous one is disposed, so reattaching a view never opens a second one. It is
        // disposed on its own further below.
        if (domainSubscription.isDisposed) domainSubscription = editor.results.k()

        // ResultPredicate drops every Idle result from rendering. Idle is handled separately
        // below, where it triggers the load-error dialog.
        subscriptions += editor.results
                .a(ResultPredicate)
                .a(EditStateTransformers.transformer)
                .b {
                    view.render(it)
                    // The refine onboarding appears only for the adjustments screen with type 1,
                    // and only while its preference is unset. The non-null field keeps it to one
                    // dialog per controller instance, even if type 1 is rendered again.
                    if (it is EditState.Adjustments && it.type == 1 &&
                            !AppPreferences.Prefs.isOnboardingShown(AppPreferences.OnboardingStep.KEY_ONBOARDING_REFINE) &&
                            onboardingRefineDialog == null) {
                        onboardingRefineDialog = OnboardingDialogs.createOnboardingDialog(view.context,
                                AppPreferences.OnboardingStep.KEY_ONBOARDING_REFINE)
                        onboardingRefineDialog!!.show()
                    }
                }

        // Runs on every view attach. Both the preference check and the field are needed: the field
        // stops a second dialog while the first still exists, even before the preference is
        // recorded.
        if (!AppPreferences.Prefs.isOnboardingShown(AppPreferences.OnboardingStep.KEY_ONBOARDING_STYLE) && onboardingStyleDialog == null) {
            onboardingStyleDialog = OnboardingDialogs.createOnboardingDialog(view.context, AppPreferences.OnboardingStep.KEY_ONBOARDING_STYLE)
            onboardingStyleDialog!!.show()
        }

        // An Idle result here means the image could not be loaded. The only way out of this dialog
        // is OK, which leaves the screen before dismissing.
        subscriptions += editor.results.b(ProcessState.Idle::class.java)
                .b {
                    SupportAlertDialog.Builder(view.context)
                            .a(R.string.error_loading_image_title)
                            .b(R.string.error_loading_image_message)
                            .a(R.string.ok, DialogInterface.OnClickListener { click, _ ->
                                router.handleBack()
                                click.dismiss()
                            })
                            .a(false)
                            .c()
                }

        // Every subscription below reads this one `events` value. An event type that reaches no
        // branch is silently ignored unless ForwardEventFilter lets it through.
        val events = view.events.j()

        subscriptions += events
                .b(EditEvent.Dismiss::class.java)
                .b { router.handleBack() }

        subscriptions += events
                .b(EditEvent.Close::class.java)
                .b {
                    router.b(RouterTransaction.with(SettingsController(true)).withChangeHandler(com.bluelinelabs.conductor.a.d_2()))

                }

        subscriptions += events
                .b(EditEvent.Back::class.java)
                .a {
                    // Only continue when the full-size original can be loaded; the test bitmap is freed right away
                    val originalBitmap = editor.originalFullSizeImage.load()
                    val hasOriginal = originalBitmap != null
                    originalBitmap?.recycle()
                    hasOriginal
                }
                .b {
                    router.b(RouterTransaction.with(CropController()).withChangeHandler(com.bluelinelabs.conductor.a.d_2()))
                }

        subscriptions += events
                .b(EditEvent.Done::class.java)
                .a {
                    // Same check as for Back. Navigation to sharing happens only when the
                    // full-size original loads, and the bitmap is freed at once because only its
                    // presence matters.
                    val originalBitmap = editor.originalFullSizeImage.load()
                    val hasOriginal = originalBitmap != null
                    originalBitmap?.recycle()
                    hasOriginal
                }
                .b {
                    router.b(RouterTransaction.with(ShareController()).withChangeHandler(com.bluelinelabs.conductor.a.b_2()))
                }

        // Each of the four unlock events maps to one message, one link and one preference key. The
        // three `when` blocks must list the same events, otherwise the click handler throws
        // IllegalArgumentException.
        subscriptions += events
                .a(UnlockEventFilter)
                .b {
                    SupportAlertDialog.Builder(view.context)
                            .a(R.string.unlock_more_filters)
                            .b(when (it) {
                                        EditEvent.Undo -> R.string.unlock_facebook
                                        EditEvent.Redo -> R.string.unlock_instagram
                                        EditEvent.Confirm -> R.string.unlock_mailing_list
                                        EditEvent.Preview -> R.string.unlock_twitter
                                        else -> throw IllegalArgumentException("Unhandled event")
                                    })
                            .b(R.string.cancel, null)
                            .a(R.string.unlock, DialogInterface.OnClickListener { click, _ ->
                                val uri = Uri.parse(when (it) {
                                    EditEvent.Undo -> "https://www.facebook.com/exampleapp/"
                                    EditEvent.Redo -> "https://www.instagram.com/exampleapp/"
                                    EditEvent.Confirm -> "https://www.exampleapp.example/mailing-list?ref=exampleapp_android"
                                                           EditEvent.Preview -> "https://twitter.com/exampleapp"
                                                           else -> throw IllegalArgumentException("Unhandled event")
                                                       })
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                                // The flag is stored as soon as the link is opened, whether or not
                                // the user completes anything there.
                                AppPreferences.Prefs.setBoolean(when (it) {
                                                                    EditEvent.Undo -> "facebookLiked"
                                                                    EditEvent.Redo -> "instagramFollowed"
                                                                    EditEvent.Confirm -> "mailingListJoined"
                                                                    EditEvent.Preview -> "twitterFollowed"
                                                                    else -> throw IllegalArgumentException("Unhandled event")
                                                                }, true)
                                // Re-sends the stored filter type so the filter list is requested
                                // again right after the unlock flag changes.
                                editor.actions.accept(ChangeUi(EditEvent.SelectFilters(AppPreferences.Prefs.filterType)))
                                click.dismiss()
                            })
                            .c()
                }

        subscriptions += events
                .b(EditEvent.Ready::class.java)
                .b {
                    // A purchase starts only when the item is not owned. The owned case only logs,
                    // since that banner click is not expected. The same pattern applies to the two
                    // handlers below.
                    if (!AppPreferences.Prefs.isBloomOwned) {
                        (activity as BaseActivity).billingManager.purchase("bloom", "inapp")
                        AnalyticsTracker.trackEvent(AnalyticsEvent.PurchaseProduct("bloom"))
                    } else {
                        Log.e(EditController::class.java.simpleName, "Bloom is owned but we got a banner click event")
                    }
                }

        subscriptions += events
                .b(EditEvent.Loading::class.java)
                .b {
                    if (!AppPreferences.Prefs.isMonoOwned) {
                        (activity as BaseActivity).billingManager.purchase("mono", "inapp")
                        AnalyticsTracker.trackEvent(AnalyticsEvent.PurchaseProduct("mono"))
                    } else {
                        Log.e(EditController::class.java.simpleName, "Mono is owned but we got a banner click event")
                    }
                }

        subscriptions += events
                .b(EditEvent.Retry::class.java)
                .b {
                    if (!AppPreferences.Prefs.isReplichromeMiniOwned) {
                        (activity as BaseActivity).billingManager.purchase("replichrome_mini", "inapp")
                        AnalyticsTracker.trackEvent(AnalyticsEvent.PurchaseProduct("replichrome_mini"))
                    } else {
                        Log.e(EditController::class.java.simpleName, "Replichrome Mini is owned but we got a banner click event")
                    }
                }


        // Refresh always becomes Reset. TapActionConsumer records the reset for analytics before
        // the action reaches the editor.
        subscriptions += events
                .b(EditEvent.Refresh::class.java)
                .c(EventToActionMapper)
                .a(TapActionConsumer)
                .b(editor.actions)

        subscriptions += events
                .b(EditEvent.Share::class.java)
                .c(ShareActionMapper)
                .a(ShareActionConsumer)
                .b(editor.actions)

        // ForwardEventFilter excludes every event that has its own subscription above. Anything
        // else must be matched in this `when`, or the stream throws. A new EditEvent therefore
        // needs a branch here or an entry in the filter.
        subscriptions += events
                .a(ForwardEventFilter)
                .c {
                    when (it) {
                        is EditEvent.SelectAdjustment -> {
                            // A type of -1 means "restore the last saved type". Type 1 is shown
                            // but never saved, so a later -1 returns to the previous type rather
                            // than to 1.
                            if (it.type != -1) {
                                if (it.type != 1) {
                                    AppPreferences.Prefs.setInt("adjustmentType", it.type)
                                }
                                ShowAdjustment(it)
                            } else {
                                ShowAdjustment(EditEvent.SelectAdjustment(AppPreferences.Prefs.adjustmentType))
                            }
                        }

                        is EditEvent.SelectFilters -> {
                            // As with adjustments, -1 replays the stored filter type. Every other
                            // value is saved before the UI changes.
                            if (it.type != -1) {
                                AppPreferences.Prefs.setInt("filterType", it.type)
                                ChangeUi(it)
                            } else {
                                ChangeUi(EditEvent.SelectFilters(AppPreferences.Prefs.filterType))
                            }
                        }

                        is EditEvent.SelectMyStyle -> {
                            if (it.type != -1) {
                                AppPreferences.Prefs.setInt("myStyleType", it.type)
                                ChangeUi(it)
                            } else {
                                ChangeUi(EditEvent.SelectMyStyle(AppPreferences.Prefs.myStyleType))
                            }
                        }

                        is EditEvent.AdjustmentChanged -> {
                            SliderChanged(it.type, it.value)
                        }

                        is EditEvent.AdjustmentChangeStopped -> {
                            // Analytics receives the value returned by editor.adjustmentValue. The
                            // action still carries the raw slider value from the event.
                            val value = editor.adjustmentValue(it.type, it.value)
                            AnalyticsTracker.trackEvent(AnalyticsEvent.AdjustmentChanged(it.type, value))
                            SliderChangeCompleted(it.type, it.value)
                        }

                        is EditEvent.ApplyProcessing -> {
                            val type = it.source
                            val step = it.step.name
                            val name = it.step.getTitle(view.context)
                            AnalyticsTracker.trackEvent(AnalyticsEvent.ApplyProcessing(type, step, name))
                            AddStep(it.step)
                        }

                        else -> throw IllegalArgumentException("Unhandled event")
                    }
                }
                .b(editor.actions)

        subscriptions += events
                .b(EditEvent.LongClickProcessing::class.java)
                .b {
                    val builder = SupportAlertDialog.Builder(view.context)
                            .a(it.step.getTitle(view.context))

                    val state = it.triggeringState

                    // Only the MyStyle screen with type 2 gets the recipe menu. The order of
                    // `items` defines the indices 0–4 handled in the click listener, so the two
                    // must change together.
                    if (state is EditState.MyStyle && state.type == 2) {
                        val items = arrayOf(getContextString(view, R.string.rename_recipe),
                                getContextString(view, R.string.delete_recipe),
                                getContextString(view, R.string.export_recipe),
                                getContextString(view, R.string.export_all_recipe),
                                getContextString(view, R.string.cancel))

                        // Each position in `items` maps to one branch of the `when` below. A
                        // position not listed there throws IllegalArgumentException.
                        builder.setAdapter(ArrayAdapter(view.context, R.layout.options_list_item, items),
                                DialogInterface.OnClickListener { click, process ->
                                    when (process) {
                                        0 -> {
                                            val renameBuilder = SupportAlertDialog.Builder(view.context)
                                                    .a(view.context.getString(R.string.rename_recipe_name, it.step.getTitle(view.context)))
                                                    .b(R.string.rename_recipe_message)
                                                    .c(R.string.cancel, null)
                                            val editText = EditText(view.context)
                                            editText.hint = it.step.getTitle(view.context)
                                            editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                            renameBuilder.b(editText)
                                            renameBuilder.a(R.string.rename, DialogInterface.OnClickListener { click, _ ->
                                                val oldName = it.step.name
                                                val oldTitle = it.step.getTitle(view.context)
                                                // The hint is not part of the text, so an untouched
                                                // field passes an empty string to renameRecipe.
                                                val newName = editText.text.toString()
                                                PicTapGoApp.instance().repo.renameRecipe(oldName, newName)
                                                // Re-sends the current MyStyle type so the list
                                                // reflects the renamed recipe. The same happens
                                                // after a delete.
                                                editor.actions.accept(ChangeUi(EditEvent.SelectMyStyle(state.type)))
                                                AnalyticsTracker.trackEvent(AnalyticsEvent.RenameRecipe(oldName, oldTitle, newName))
                                                click.dismiss()
                                            })
                                            renameBuilder.c()
                                            // Focus and the keyboard are requested 300 ms after
                                            // the dialog has been shown, not while it is being
                                            // built.
                                            view.postDelayed({
                                                                 editText.requestFocus()
                                                                 showKeyboard(editText)
                                                             }, 300)
                                        }
                                        1 -> {
                                            SupportAlertDialog.Builder(view.context)
                                                    .a(view.context.getString(R.string.delete_recipe_name, it.step.getTitle(view.context)))
                                                    .b(R.string.delete_recipe_message)
                                                    .c(R.string.cancel, null)
                                                    .a(R.string.yes, DialogInterface.OnClickListener { click, _ ->
                                                        val name = it.step.name
                                                        val title = it.step.getTitle(view.context)
                                                        PicTapGoApp.instance().repo.deleteRecipe(name)
                                                        editor.actions.accept(ChangeUi(EditEvent.SelectMyStyle(state.type)))
                                                        AnalyticsTracker.trackEvent(AnalyticsEvent.DeleteRecipe(name, title))
                                                        click.dismiss()
                                                    })
                                                    .c()

                                        }
                                        2 -> {
                                            // The progress dialog is kept in a field so the export
                                            // callback can dismiss it. It is cleared to null after
                                            // use, so a later export starts from a fresh dialog.
                                            recipeProgressDialog = SupportAlertDialog.Builder(view.context)
                                                    .b(ProgressBar(view.context))
                                                    .a(false)
                                                    .b()
                                            recipeProgressDialog!!.show()
                                            Observable
                                                    .c(Unit)
                                                    .c { _ -> RecipeExporter.exportRecipe(it.step.name) }
                                                    .b(RxSchedulers.ioScheduler)
                                                    .a(RxSchedulers.mainThreadScheduler)
                                                    .b {
                                                        if (recipeProgressDialog != null)
                                                            dismissIfShowing(recipeProgressDialog!!)
                                                        recipeProgressDialog = null
                                                        // A null file means the export failed and only the
                                                        // error dialog is shown. Otherwise the file is
                                                        // shared through a FileProvider URI whose authority
                                                        // is PicTapGoFileProvider's class name. The provider
                                                        // must be declared under that same authority for
                                                        // getUriForFile to succeed.
                                                        if (it != null) {
                                                            val recipeIntent = Intent(Intent.ACTION_SEND)
                                                            // This single-recipe MIME type differs from the
                                                            // recipe-pack type used for exporting all recipes.
                                                            recipeIntent.type = "application/pictapgo-recipe"
                                                            recipeIntent.putExtra(Intent.EXTRA_STREAM,
                                                                    FileProvider.getUriForFile(PicTapGoApp.instance(),
                                                                            PicTapGoFileProvider::class.java.name, it))
                                                            startActivity(Intent.createChooser(recipeIntent,
                                                                    getContextString(view, R.string.share_recipe_using)))
                                                        } else {
                                                            SupportAlertDialog.Builder(view.context)
                                                                    .a(R.string.export_error_title)
                                                                    .b(R.string.export_error_message_recipe)
                                                                    .a(R.string.ok, null)
                                                                    .c()
                                                        }
                                                    }
                                        }
                                        3 -> {
                                            recipeProgressDialog = SupportAlertDialog.Builder(view.context)
                                                    .b(ProgressBar(view.context))
                                                    .a(false)
                                                    .b()
                                            recipeProgressDialog!!.show()
                                            Observable
                                                    .c(Unit)
                                                    .c(CacheFileMapper)
                                                    .b(RxSchedulers.ioScheduler)
                                                    .a(RxSchedulers.mainThreadScheduler)
                                                    .b {
                                                        if (recipeProgressDialog != null)
                                                            dismissIfShowing(recipeProgressDialog!!)
                                                        recipeProgressDialog = null
                                                        // Same handling as the single-recipe export, but for
                                                        // the file produced by CacheFileMapper, with the
                                                        // pack MIME type and pack error message.
                                                        if (it != null) {
                                                            val recipeIntent = Intent(Intent.ACTION_SEND)
                                                            recipeIntent.type = "application/pictapgo-recipe-pack"
                                                            recipeIntent.putExtra(Intent.EXTRA_STREAM,
                                                                    FileProvider.getUriForFile(PicTapGoApp.instance(),
                                                                            PicTapGoFileProvider::class.java.name, it))
                                                            startActivity(Intent.createChooser(recipeIntent,
                                                                    getContextString(view, R.string.share_recipes_using)))
                                                        } else {
                                                            SupportAlertDialog.Builder(view.context)
                                                                    .a(R.string.export_error_title)
                                                                    .b(R.string.export_error_message_recipe_pack)
                                                                    .a(R.string.ok, null)
                                                                    .c()
                                                        }
                                                    }
                                        }
                                        4 -> {
                                            // intentional no action
                                        }
                                        else -> throw IllegalArgumentException("Unhandled option")
                                    }
                                    // The menu dismisses after every option, including the no-op
                                    // cancel at index 4. Dialogs opened by options 0–3 are
                                    // separate and stay open.
                                    click.dismiss()
                                })
                    } else if (editor.adjustments.isFavorite(it.step.name)) {
                        builder.b(R.string.remove_from_favorites, DialogInterface.OnClickListener { click, _ ->
                            editor.adjustments.removeFavorite(it.step.name)
                            when (state) {
                                is EditState.Filters -> editor.actions.accept(ChangeUi(EditEvent.SelectFilters(state.type)))
                                is EditState.MyStyle -> editor.actions.accept(ChangeUi(EditEvent.SelectMyStyle(state.type)))
                                else -> Unit
                            }
                            click.dismiss()
                        })
                        builder.c(R.string.cancel, null)
                    } else {
                        builder.a(R.string.addToFavorites, DialogInterface.OnClickListener { click, _ ->
                            editor.adjustments.addFavorite(it.step.name)
                            click.dismiss()
                        })
                        builder.c(R.string.cancel, null)
                    }

                    builder.c()
                }
    }

    override fun c(view: View) {
        subscriptions.c()
    }

    override fun i() {
        // Checked first so an already disposed subscription is left alone. A later view attach
        // then finds it disposed and creates a new one.
        if (domainSubscription.isNotDisposed) domainSubscription.dispose()
    }

    /**
     * Uses equality, so only results equal to ProcessState.Idle are dropped.
     */
    private object ResultPredicate : Predicate<ProcessState> {
        override fun test(result: ProcessState): Boolean {
            return result != ProcessState.Idle
        }
    }

    /**
     * Refresh carries no data; it always maps to the single Reset action.
     */
    private object EventToActionMapper : Function<EditEvent.Refresh, Reset> {
        override fun apply(event: EditEvent.Refresh): Reset {
            return Reset
        }
    }

    /**
     * Side effect only: records analytics and leaves the action unchanged.
     */
    private object TapActionConsumer : Consumer<Reset> {
        override fun accept(action: Reset?) {
            AnalyticsTracker.trackEvent(AnalyticsEvent.ResetFilters)
        }
    }

    /**
     * Share always maps to the single Dismiss action.
     */
    private object ShareActionMapper : Function<EditEvent.Share, Dismiss> {
        override fun apply(event: EditEvent.Share): Dismiss {
            return Dismiss
        }
    }

    /**
     * Side effect only: records the gallery-open analytics event for each Share.
     */
    private object ShareActionConsumer : Consumer<Dismiss> {
        override fun accept(action: Dismiss?) {
            AnalyticsTracker.trackEvent(AnalyticsEvent.OpenGallery)
        }
    }

    /**
     * Identity checks are enough because these four events are single objects. This list must
     * match the unlock `when` blocks.
     */
    private object UnlockEventFilter : Predicate<EditEvent> {
        override fun test(item: EditEvent): Boolean {
            return item === EditEvent.Undo || item === EditEvent.Redo || item === EditEvent.Confirm || item === EditEvent.Preview
        }
    }

    private object ForwardEventFilter : Predicate<EditEvent> {
        override fun test(it: EditEvent): Boolean {
            // LongClickProcessing is excluded by type because it carries data. The rest are single
            // objects compared with `in`. Removing one from this list sends it to the forwarding
            // `when`, which throws for it.
            return !(it is EditEvent.LongClickProcessing || it in arrayOf(
                    EditEvent.Dismiss,
                    EditEvent.Done,
                    EditEvent.Refresh,
                    EditEvent.Share,
                    EditEvent.Undo,
                    EditEvent.Redo,
                    EditEvent.Confirm,
                    EditEvent.Preview,
                    EditEvent.Ready,
                    EditEvent.Loading,
                    EditEvent.Retry,
                    EditEvent.Close,
                    EditEvent.Back))
        }
    }

    /**
     * Exports every recipe into a single file. It runs on whichever scheduler the surrounding
     * chain assigns, not on the caller's thread.
     */
    private object CacheFileMapper : Function<Unit, File> {
        override fun apply(unit: Unit): File {
            return RecipeExporter.exportAllRecipes()
        }
    }
}
