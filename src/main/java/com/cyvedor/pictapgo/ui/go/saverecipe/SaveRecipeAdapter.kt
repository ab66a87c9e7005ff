package com.cyvedor.pictapgo.ui.go.saverecipe

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.hide
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.recipe.RecipeStep
import com.cyvedor.pictapgo.util.show
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotterknife.bindView

/**
 * Each item previews the recipe applied up to one step, skipping the first step.
 */
class SaveRecipeAdapter(private val recipe: RecipeStep)
    : RecyclerView.Adapter<SaveRecipeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recipe_adapter_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The first step is not shown, so each item renders every step up to and including its own
        val stepsToRender = recipe.steps.subList(0, position + 2)
        val step = recipe.steps[position + 1]
        holder.bind(stepsToRender, step.getTitle(holder.itemView.context))
    }

    override fun getItemCount(): Int {
        // The first step is not shown
        return recipe.steps.size - 1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image by bindView<ImageView>(R.id.recipe_adapter_item_image)

        private val progressBar by bindView<ProgressBar>(R.id.recipe_adapter_item_progress)
        private var renderSubscription: Disposable = Disposables.disposed()

        private val title by bindView<TextView>(R.id.recipe_adapter_item_title)

        /**
         * A render still pending for the item this holder showed before is dropped, so the new
         * item's render starts and no earlier preview lands on it.
         */
        fun bind(stepsToBind: List<RecipeItem>, titleText: String) {
            if (renderSubscription.isNotDisposed()) renderSubscription.dispose()
            // The steps are processed on the io scheduler, and the bitmap is delivered on the
            // main thread.
            val observable = Observable.just(stepsToBind)
                    .observeOn(RxSchedulers.ioScheduler())
                    .flatMap { Observable.just(it).map { steps -> renderSteps(steps) } }
                    .subscribeOn(RxSchedulers.ioScheduler())
                    .observeOn(RxSchedulers.mainThreadScheduler())
            renderSubscription = observable.subscribe {
                image.setImageBitmap(it)
                progressBar.hide()
                // The one bitmap has arrived, so the render's subscription ends here.
                renderSubscription.dispose()
            }
            progressBar.show()
            title.text = titleText
        }

        private fun renderSteps(steps: List<RecipeItem>): Bitmap {
            // This starts from the editor's original thumbnail, and each step takes the previous step's
            // output.
            var bitmap: Bitmap = Bitmap.createBitmap(PicTapGoApp.instance.domainProvider.editDomain.originalThumbnail.getBitmap())
            for (step in steps) {
                bitmap = step.fullyProcessImage(bitmap)
            }
            return bitmap
        }
    }
}
