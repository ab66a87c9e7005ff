/*
 * Lays out the save-recipe form: a four-column grid of step previews, a step count, a name field
 * and cancel and save buttons. The controller reads events, a merged stream of Cancel and Save
 * actions, and sends state in through render. While the view is attached to a window, the save
 * button is enabled only for a non-empty name: the view subscribes to text changes on attach and
 * disposes the subscription on detach.
 */
package com.cyvedor.pictapgo.ui.go.saverecipe

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.isNotDisposed
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotterknife.bindView

class SaveRecipeView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    /**
     * Starts disposed so that the first onAttachedToWindow subscribes, and disposal on detach lets
     * a later attach subscribe again.
     */
    private var nameSubscription: Disposable = Disposables.disposed()

    private val recyclerView by bindView<RecyclerView>(R.id.save_recipe_recycler_view)
    private val count by bindView<TextView>(R.id.save_recipe_count)
    private val name by bindView<EditText>(R.id.save_recipe_name)
    private val cancel by bindView<TextView>(R.id.save_recipe_cancel)
    private val save by bindView<Button>(R.id.save_recipe_save)

    /**
     * Built on first access without synchronization, and the same Observable is returned on every
     * later access.
     */
    val events by lazy(LazyThreadSafetyMode.NONE) {
        val cancelEvents = RxView.clicks(cancel)
                .map { Unit }
                .map { SaveRecipeAction.Cancel }
        val saveEvents = RxView.clicks(save)
                .map { Unit }
                .map { SaveRecipeAction.Save(name.text.toString()) }
        Observable.merge(cancelEvents, saveEvents)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        // Subscribes only when no live subscription exists. textChanges emits the current text at
        // once, so save starts disabled when the name is empty.
        if (nameSubscription.isDisposed) {
            nameSubscription = RxTextView.textChanges(name).subscribe { save.isEnabled = it.isNotEmpty() }
        }
    }

    fun render(state: SaveRecipeState) {
        // Any other state leaves the view unchanged.
        if (state is SaveRecipeState.Loaded) {
            val recipe = state.recipe
            recyclerView.adapter = SaveRecipeAdapter(recipe)
            // The first history step has no grid item, so the count is one less than the step
            // list: 4 steps shows 3.
            val steps = recipe.steps.size - 1
            count.text = context.resources.getQuantityString(R.plurals.recipe_with_steps, steps, steps)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (nameSubscription.isNotDisposed()) {
            nameSubscription.dispose()
        }
    }
}
