/*
 * Drives the settings screen: on attach it shows the saved background switch value and splits the
 * view's shared event stream in two. Background switch changes go straight to
 * BackgroundSettingConsumer. Every other event opens a confirmation dialog, and only a yes answer
 * runs the matching Realm deletion or flag reset in one write transaction, followed by an
 * analytics event. Subscriptions exist from onAttach until onDetach.
 */
package com.cyvedor.pictapgo.ui.misc.settings

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.data.FavoriteEntry
import com.cyvedor.pictapgo.data.HistoryEntry
import com.cyvedor.pictapgo.data.StoredRecipe
import com.cyvedor.pictapgo.data.StoredRecipeStep
import com.cyvedor.pictapgo.data.UsageEntry
import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.BackgroundSwitchChanged
import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.ClearFavoritesClicked
import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.ClearHistoryClicked
import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.ClearMostUsedClicked
import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.DeleteAllRecipesClicked
import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.ResetEverythingClicked
import com.cyvedor.pictapgo.ui.misc.settings.SettingsEvent.ResetHelpClicked
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.addDisposable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.ofType
import io.realm.Realm

class SettingsController : Controller() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.settings, container, false)

    private val disposables = CompositeDisposable()

    override fun onAttach(view: View) {
        // This check also smart-casts view, so render and events can be used below; any other root
        // layout fails at once.
        if (view !is SettingsView) throw AssertionError("View must be SettingsView")

        AnalyticsTracker.trackEvent(Action.SettingsControllerShown)
        view.render(SettingsState.BackgroundSwitchState(OnboardingPrefs.isSolidBackground()))
        // share() lets both subscribers below use one upstream subscription to the view's events
        // instead of each subscribing on its own.
        val sharedEvents = view.events.share()
        // Example: ClearHistoryClicked picks R.string.clear_history as the dialog title, and
        // confirming deletes all HistoryEntry objects and tracks ResetHistory. The
        // BackgroundSwitchChanged branch only makes the when exhaustive, since the filter keeps
        // those events out.
        val clearSubscription = sharedEvents.filter(NotBackgroundChangeFilter).subscribe { event ->
            val titleRes = when (event) {
                is ClearFavoritesClicked    -> R.string.clear_favorites
                is DeleteAllRecipesClicked  -> R.string.delete_all_recipes
                is ClearHistoryClicked      -> R.string.clear_history
                is ClearMostUsedClicked     -> R.string.clear_most_used
                is ResetHelpClicked         -> R.string.reset_help_messages
                is ResetEverythingClicked   -> R.string.reset_everything
                is BackgroundSwitchChanged ->
                    throw java.lang.IllegalArgumentException("Unhandled event")
            }
            // Nothing is deleted until the positive button is pressed; cancel has no listener, so
            // it only closes the dialog.
            AlertDialog.Builder(view.context).setTitle(titleRes).setMessage(R.string.reset_are_you_sure)
                    .setPositiveButton(R.string.yes,
                            DialogInterface.OnClickListener { di, _ ->
                        Realm.getDefaultInstance().executeTransaction {
                            // If a branch throws, executeTransaction cancels the transaction, so
                            // no deletion from that run is kept.
                            when (event) {
                                is ClearFavoritesClicked -> {
                                    it.delete(FavoriteEntry::class.java)
                                    AnalyticsTracker.trackEvent(Action.ResetFavorites)
                                }
                                is DeleteAllRecipesClicked -> {
                                    // Steps and recipes are removed in the same transaction, so no
                                    // StoredRecipeStep is left once the recipes are gone.
                                    it.delete(StoredRecipeStep::class.java)
                                    it.delete(StoredRecipe::class.java)
                                    AnalyticsTracker.trackEvent(Action.ResetRecipes)
                                }
                                is ClearHistoryClicked -> {
                                    it.delete(HistoryEntry::class.java)
                                    AnalyticsTracker.trackEvent(Action.ResetHistory)
                                }
                                is ClearMostUsedClicked -> {
                                    it.delete(UsageEntry::class.java)
                                    AnalyticsTracker.trackEvent(Action.ResetMostUsed)
                                }
                                is ResetHelpClicked -> {
                                    clearSettingFlags()
                                    AnalyticsTracker.trackEvent(Action.ResetHelp)
                                }
                                is ResetEverythingClicked -> {
                                    // deleteAll() removes every object of every class in this
                                    // Realm, which covers all four clear actions, and the flag
                                    // reset adds what ResetHelpClicked does.
                                    it.deleteAll()
                                    clearSettingFlags()
                                    AnalyticsTracker.trackEvent(Action.ResetEverything)
                                }
                                is BackgroundSwitchChanged -> {
                                    throw java.lang.IllegalArgumentException("Unhandled event")
                                }
                            }
                        }

                        di.dismiss()
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }

        // Both subscriptions are kept in disposables and released together in onDetach(view).
        disposables.addDisposable(clearSubscription)

        // ofType keeps exactly the events the filter above drops, so each event reaches one of the
        // two subscribers.
        val backgroundChanges = sharedEvents.ofType<BackgroundSwitchChanged>()
        val backgroundSubscription = backgroundChanges.subscribe(BackgroundSettingConsumer)

        disposables.addDisposable(backgroundSubscription)
    }

    // Sets every onboarding flag back to false
    private fun clearSettingFlags() {
        // Keys are the enum constants' names, so only keys declared in OnboardingKey are reset;
        // "solidBackground" changes only if it is one of them.
        OnboardingPrefs.OnboardingKey.values().forEach { OnboardingPrefs.setBoolean(it.name, false) }
    }

    override fun onDetach(view: View) {
        // clear() disposes and removes the subscriptions but, unlike dispose(), leaves the
        // container usable, so the next onAttach can add new ones.
        disposables.clear()
    }
}
