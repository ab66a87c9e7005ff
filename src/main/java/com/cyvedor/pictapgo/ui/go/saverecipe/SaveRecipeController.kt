/*
 * Shows the save-recipe screen for the current edit history and turns the view's cancel and save
 * actions into navigation and a stored recipe. On attach it renders the editor's history and then
 * subscribes to the view's events. Those subscriptions go into one CompositeDisposable that
 * onDetach clears, so each attach sets up one fresh pair. Saving stores a RecipeStep built from
 * the history's steps under the typed name, logs the step count, hides the keyboard, shows a
 * snackbar and goes back.
 */
package com.cyvedor.pictapgo.ui.go.saverecipe

import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.addDisposable
import com.cyvedor.pictapgo.util.hideKeyboard
import io.reactivex.disposables.CompositeDisposable

class SaveRecipeController : Controller() {

    private val subscriptions = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.save_recipe, container, false)

    override fun onAttach(view: View) {
        // The root of the layout inflated in onCreateView must be a SaveRecipeView, and the smart
        // cast used below relies on this check.
        if (view !is SaveRecipeView) {
            throw AssertionError("View must be SaveRecipeView")
        }
        AnalyticsTracker.trackEvent(Action.SaveRecipeControllerShown)
        val photoEditor = PicTapGoApp.instance.domainProvider.editDomain

        // Render the existing edits
        view.render(SaveRecipeState.Loaded(photoEditor.history))

        // Then handle events
        val events = view.events.share()
        subscriptions.addDisposable(events.ofType(SaveRecipeAction.Cancel::class.java)
                .subscribe { router.handleBack() })
        subscriptions.addDisposable(events.ofType(SaveRecipeAction.Save::class.java)
                .subscribe({
                    PicTapGoApp.instance.recipeStore
                            .saveRecipe(RecipeStep(steps = photoEditor.history.steps), it.name)
                    AnalyticsTracker.trackEvent(Action.SaveRecipe(photoEditor.history.steps.size))
                    view.hideKeyboard()
                    Snackbar.make(view, R.string.recipe_saved, Snackbar.LENGTH_LONG).show()
                    router.handleBack()
                }))
    }

    override fun onDetach(view: View) {
        // clear() disposes the current subscriptions but keeps the container usable, so the next
        // onAttach can add to it, which would not work after dispose().
        subscriptions.clear()
    }

}
