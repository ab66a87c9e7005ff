/*
 * Builds the grid of filter previews for one edit tab and turns taps on them into EditEvent
 * values. The constructor picks a step list and a FilterCategory from the EditState. buildItems
 * then orders the steps so unlocked ones come first and each locked pack's steps follow its own
 * banner. If any banner is present, the constructor asks the BillingManager for prices, which
 * arrive asynchronously into adapter fields and are copied into the banner items on each bind.
 * Each view holder installs click listeners that push events into a shared relay, read by callers
 * through actionStream, while SpanLookup widens banners across the grid.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.android.billingclient.api.SkuDetailsResponseListener
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.billing.BillingManager
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.recipe.RecipeItem
import com.cyvedor.pictapgo.util.OnboardingPrefs as AppPreferences
import com.cyvedor.pictapgo.util.FilterCategory
import com.cyvedor.pictapgo.util.hide
import com.cyvedor.pictapgo.util.show
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import kotterknife.bindView
import java.lang.ref.WeakReference

/**
 * state is kept for binding and for long-click events; billingManager is only used during
 * construction to request prices.
 */
class FilterPreviewAdapter(private val state: EditState, billingManager: BillingManager)
    : RecyclerView.Adapter<FilterPreviewAdapter.BaseViewHolder>() {
    /**
     * The rows the grid shows; the banner variants carry a price string that onBindViewHolder
     * overwrites before every bind, so it stays null until a price response has arrived.
     */
    sealed class PreviewItem {
        data class StepPreview(val recipeStep: RecipeItem) : PreviewItem()
        data class BloomBanner(var localPrice: String? = null) : PreviewItem()
        data class MonoBanner(var localPrice: String? = null) : PreviewItem()
        data class ReplichromeBanner(var localPrice: String? = null) : PreviewItem()
    }

    /**
     * Common supertype so onCreateViewHolder can return any of the four holder kinds.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holder for one step preview: loads its output image, shows the title and picks an overlay
     * icon from the step flags and stored preferences.
     */
    class ProcessingViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * Created once per holder and reused for every image load, so Picasso keeps only a weak
         * link back to the holder.
         */
        private val imageLoadCallback = ProcessingViewHolder.ImageLoadCallback(this)
        private val image: ImageView by bindView(R.id.processing_preview_image)
        private val progress: ProgressBar by bindView(R.id.processing_preview_progress)
        private val lock: ImageView by bindView(R.id.processing_preview_lock)
        private val title: TextView by bindView(R.id.processing_preview_title)
        fun bind(
            item: PreviewItem.StepPreview,
            adapter: FilterPreviewAdapter,
            state: EditState,
            source: FilterCategory
        ) = with(item.recipeStep) {
            // A fresh listener per bind captures the current item, so a recycled holder never
            // fires events for the step it showed earlier.
            val clickListener = ProcessingViewHolder.PreviewClickListener(item, adapter, state, source)
            itemView.setOnClickListener(clickListener)
            itemView.setOnLongClickListener(clickListener)
            // The spinner is shown before each load and hidden by the callback on success or
            // error.
            progress.show()
            Picasso.get().load(outputUri).fit().centerInside().into(image, imageLoadCallback)
            title.text = getTitle(title.context)
            // Checks run in order and the first match wins; for example a step with both
            // isSingleInput and isEnabled true, while Facebook is not liked, shows the Facebook
            // icon rather than the lock. PreviewClickListener.onClick uses the same order, so the
            // icon and the event sent on tap agree; keep both lists in step when changing either.
            val iconRes = when {
                isSingleInput() && !AppPreferences.isFacebookLiked() -> R.drawable.cell_facebook
                isPreviewable() && !AppPreferences.isInstagramFollowed() -> R.drawable.cell_instagram
                isAdjustable() && !AppPreferences.isMailingListJoined() -> R.drawable.cell_mailinglist
                isDefault() && !AppPreferences.isTwitterFollowed() -> R.drawable.cell_twitter
                (isEnabled() && !AppPreferences.isBloomOwned()) || (isReversible() && !AppPreferences.isMonoOwned()) || (isGpuOnly() && !AppPreferences.isReplichromeMiniOwned()) -> R.drawable.cell_locked
                else -> null
            }
            // A null result means no overlay, and the lock view is hidden so a recycled holder
            // does not keep an icon from a previous step.
            if (iconRes != null) {
                lock.setImageResource(iconRes)
                lock.show()
            } else {
                lock.hide()
            }
        }

        /**
         * The weak reference lets a holder be collected while a load is still pending; if it is
         * gone the result is ignored.
         */
        class ImageLoadCallback internal constructor(holder: ProcessingViewHolder) :
                Callback {
            private val holderRef = WeakReference(holder)
            override fun onSuccess() {
                holderRef.get()?.let { it.progress.hide() }
            }

            override fun onError(e: Exception?) {
                holderRef.get()?.let { it.progress.hide() }
                // Errors only hide the spinner and print the trace.
                e?.printStackTrace()
            }
        }

        /**
         * Handles both tap and long press for one step preview, holding the item and adapter only
         * weakly.
         */
        class PreviewClickListener internal constructor(
            item: PreviewItem.StepPreview,
            adapter: FilterPreviewAdapter,
            private val state: EditState,
            private val source: FilterCategory
        ) :
                View.OnClickListener, View.OnLongClickListener {
            private val itemRef = WeakReference(item)
            private val adapterRef = WeakReference(adapter)
            override fun onClick(view: View) {
                val item = itemRef.get()
                val actions = adapterRef.get()?.actions
                if (item != null && actions != null) {
                    // Same order of checks as the icon in bind; the three pack conditions map to
                    // Ready, Loading and Retry, the same events the matching banners send. Only a
                    // step that passes every check yields ApplyProcessing with the tab's category.
                    val result = when {
                        (item.recipeStep.isSingleInput() && !AppPreferences.isFacebookLiked()) -> EditEvent.UnlockFacebook
                        (item.recipeStep.isPreviewable() && !AppPreferences.isInstagramFollowed()) -> EditEvent.UnlockInstagram
                        (item.recipeStep.isAdjustable() && !AppPreferences.isMailingListJoined()) -> EditEvent.UnlockMailingList
                        (item.recipeStep.isDefault() && !AppPreferences.isTwitterFollowed()) -> EditEvent.UnlockTwitter
                        (item.recipeStep.isEnabled() && !AppPreferences.isBloomOwned()) -> EditEvent.Ready
                        (item.recipeStep.isReversible() && !AppPreferences.isMonoOwned()) -> EditEvent.Loading
                        (item.recipeStep.isGpuOnly() && !AppPreferences.isReplichromeMiniOwned()) -> EditEvent.Retry
                        else -> EditEvent.ApplyProcessing(item.recipeStep, source)
                    }

                    actions.accept(result)
                }
            }

            /**
             * Returns true only when an event was sent, so the press is consumed; if the item or
             * adapter has been collected the press is left to the view's default handling.
             */
            override fun onLongClick(v: View): Boolean {
                val item = itemRef.get()
                val actions = adapterRef.get()?.actions
                if (item != null && actions != null) {
                    actions.accept(EditEvent.LongClickProcessing(item.recipeStep, state))
                    return true
                }
                return false
            }
        }
    }

    /**
     * Banner for the pack that buildItems groups by isEnabled; the other two banner holders follow
     * the same structure.
     */
    class BloomViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val backgroundImage: ImageView by bindView(R.id.bloom_background_image)
        private val price: TextView by bindView(R.id.bloom_price)

        /**
         * The background is loaded once when the holder is created, since it never changes between
         * binds.
         */
        init {
            Picasso.get()
                    .load(R.drawable.bloom_background)
                    .fit()
                    .centerCrop()
                    .priority(Picasso.Priority.HIGH)
                    .into(backgroundImage)
        }

        fun bind(item: PreviewItem.BloomBanner, adapter: FilterPreviewAdapter) {
            itemView.setOnClickListener(BloomViewHolder.BloomClickListener(item, adapter))
            // Owned status wins over a price; with neither, the price view is hidden rather than
            // left with stale text.
            when {
                AppPreferences.isBloomOwned() -> {
                    price.setText(R.string.owned)
                    price.show()
                }
                item.localPrice != null -> {
                    price.text = item.localPrice
                    price.show()
                }
                else -> {
                    price.hide()
                }
            }
        }

        class BloomClickListener internal constructor(
            item: PreviewItem.BloomBanner,
            adapter: FilterPreviewAdapter
        ) :
                View.OnClickListener {
            private val itemRef = WeakReference(item)
            private val adapterRef = WeakReference(adapter)
            /**
             * Sends Ready, the same event a tap on a locked step of this pack sends.
             */
            override fun onClick(view: View) {
                val item = itemRef.get()
                val actions = adapterRef.get()?.actions
                if (item != null && actions != null) {
                    actions.accept(EditEvent.Ready)
                }
            }
        }
    }

    /**
     * Banner for steps grouped by isReversible; same structure as BloomViewHolder.
     */
    class MonoViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val backgroundImage: ImageView by bindView(R.id.mono_background_image)
        private val price: TextView by bindView(R.id.mono_price)

        init {
            Picasso.get()
                .load(R.drawable.mono_background)
                .fit()
                .centerCrop()
                .priority(Picasso.Priority.HIGH)
                .into(backgroundImage)
        }

        fun bind(item: PreviewItem.MonoBanner, adapter: FilterPreviewAdapter) {
            itemView.setOnClickListener(MonoViewHolder.MonoClickListener(item, adapter))
            when {
                AppPreferences.isMonoOwned() -> {
                    price.setText(R.string.owned)
                    price.show()
                }
                item.localPrice != null -> {
                    price.text = item.localPrice
                    price.show()
                }
                else -> {
                    price.hide()
                }
            }
        }

        class MonoClickListener internal constructor(
            item: PreviewItem.MonoBanner,
            adapter: FilterPreviewAdapter
        ) :
                View.OnClickListener {
            private val itemRef = WeakReference(item)
            private val adapterRef = WeakReference(adapter)
            /**
             * Sends Loading, matching the event for a locked step of this pack.
             */
            override fun onClick(view: View) {
                val item = itemRef.get()
                val actions = adapterRef.get()?.actions
                if (item != null && actions != null) {
                    actions.accept(EditEvent.Loading)
                }
            }
        }
    }

    /**
     * Banner for steps grouped by isGpuOnly; same structure as BloomViewHolder.
     */
    class ReplichromeViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val backgroundImage: ImageView by bindView(R.id.replichrome_background_image)
        private val price: TextView by bindView(R.id.replichrome_price)

        init {
            Picasso.get()
                .load(R.drawable.replichrome_background)
                .fit()
                .centerCrop()
                .priority(Picasso.Priority.HIGH)
                .into(backgroundImage)
        }

        fun bind(item: PreviewItem.ReplichromeBanner, adapter: FilterPreviewAdapter) {
            itemView.setOnClickListener(ReplichromeViewHolder.ReplichromeClickListener(item, adapter))
            when {
                AppPreferences.isReplichromeMiniOwned() -> {
                    price.setText(R.string.owned)
                    price.show()
                }
                item.localPrice != null -> {
                    price.text = item.localPrice
                    price.show()
                }
                else -> {
                    price.hide()
                }
            }
        }

        class ReplichromeClickListener internal constructor(
            item: PreviewItem.ReplichromeBanner,
            adapter: FilterPreviewAdapter
        ) :
                View.OnClickListener {
            private val itemRef = WeakReference(item)
            private val adapterRef = WeakReference(adapter)
            /**
             * Sends Retry, matching the event for a locked step of this pack.
             */
            override fun onClick(view: View) {
                val item = itemRef.get()
                val actions = adapterRef.get()?.actions
                if (item != null && actions != null) {
                    actions.accept(EditEvent.Retry)
                }
            }
        }
    }

    /**
     * Span sizes are chosen from the view type, so every layout id returned by getItemViewType
     * must be handled here.
     */
    class SpanLookup constructor(private val adapter: FilterPreviewAdapter) :
            GridLayoutManager.SpanSizeLookup() {
        // Banners take the full row, previews a single cell
        override fun getSpanSize(position: Int): Int {
            // 3 must not exceed the grid's span count, or GridLayoutManager rejects the item.
            return when (adapter.getItemViewType(position)) {
                R.layout.bloom_banner,
                R.layout.mono_banner,
                R.layout.replichrome_banner -> 3
                else -> 1
            }
        }
    }

    /**
     * Callers attach this to their GridLayoutManager.
     */
    val spanLookup: SpanLookup = SpanLookup(this)
    /**
     * Click listeners reach this through their weak adapter reference; a PublishRelay only passes
     * events to current subscribers and never terminates.
     */
    private val actions = PublishRelay.create<EditEvent>()
    /**
     * Exposed as Observable so outside code can subscribe but not emit.
     */
    val actionStream: Observable<EditEvent> = actions

    /**
     * Set in exactly one branch of the constructor's when, chosen by the state type.
     */
    private val source: FilterCategory
    /**
     * Built once in the constructor and never changed, so positions stay stable for the price
     * callback's indexOfFirst lookups.
     */
    private val items: List<PreviewItem>

    /**
     * Latest prices from the billing response; null until one arrives.
     */
    private var bloomPrice: String? = null
    private var monoPrice: String? = null
    private var replichromePrice: String? = null
    /**
     * Runs when the price query returns; only a response code of 0 is acted on, and any other code
     * leaves all prices null so banners hide their price.
     */
    private val skuListener =
            SkuDetailsResponseListener { responseCode, skuDetailsList ->
                if (responseCode == 0) {
                    skuDetailsList.forEach {
                        // Entries without a SKU are skipped.
                        val sku = it.sku ?: return@forEach
                        when (sku) {
                            "bloom" -> {
                                bloomPrice = it.price
                                // Notifying only the banner's position makes the adapter rebind
                                // it, which copies the new price into the item; -1 means this list
                                // has no such banner.
                                val index = items.indexOfFirst { it is PreviewItem.BloomBanner }
                                if (index != -1) {
                                    this@FilterPreviewAdapter.notifyItemChanged(index)
                                }
                            }
                            "mono" -> {
                                monoPrice = it.price
                                val index = items.indexOfFirst { it is PreviewItem.MonoBanner }
                                if (index != -1) {
                                    this@FilterPreviewAdapter.notifyItemChanged(index)
                                }
                            }
                            "replichrome_mini" -> {
                                replichromePrice = it.price
                                val index = items.indexOfFirst { it is PreviewItem.ReplichromeBanner }
                                if (index != -1) {
                                    this@FilterPreviewAdapter.notifyItemChanged(index)
                                }
                            }
                        }
                    }
                }
            }

    init {
        // Each branch sets source and yields the step list; unknown state or type values throw, so
        // a new type needs its own branch here. For example Filters with type 2 gives
        // COLOR_FILTERS and FilterRegistry.getColorFilters().
        val recipeList = when (state) {
            is EditState.Filters -> when (state.type) {
                0 -> {
                    source = FilterCategory.ALL_FILTERS
                    FilterRegistry.filters
                }
                1 -> {
                    source = FilterCategory.BASIC_FILTERS
                    FilterRegistry.getBasicFilters()
                }
                2 -> {
                    source = FilterCategory.COLOR_FILTERS
                    FilterRegistry.getColorFilters()
                }
                3 -> {
                    source = FilterCategory.BW_FILTERS
                    FilterRegistry.getBwFilters()
                }
                else -> throw IllegalArgumentException("Unhandled filter type")
            }
            is EditState.MyStyle -> {
                // Only the MyStyle branch reads this repository.
                val stepRepository = PicTapGoApp.instance.domainProvider.editDomain.adjustments
                when (state.type) {
                    0 -> {
                        source = FilterCategory.FAVORITES
                        stepRepository.getFavoriteSteps()
                    }
                    1 -> {
                        source = FilterCategory.HISTORY
                        stepRepository.getHistory()
                    }
                    2 -> {
                        source = FilterCategory.RECIPES
                        // Recipes come from the repository's shared list, which it rebuilds on every
                        // stored change; the step lists above are not used.
                        RecipeRepository.getRecipes()
                    }
                    3 -> {
                        source = FilterCategory.MOST_USED
                        stepRepository.getMostUsed()
                    }
                    else -> throw IllegalArgumentException("Unhandled filter type")
                }
            }
            else -> throw IllegalArgumentException("Unhandled state")
        }

        // Must run before the price query below, since the SKU listener looks up banners in items.
        items = buildItems(recipeList)

        // A price is only requested for banners that are actually in the list; if none are, no
        // query is made.
        val skus = mutableListOf<String>()
        if (items.any { it is PreviewItem.BloomBanner }) {
            skus.add("bloom")
        }
        if (items.any { it is PreviewItem.MonoBanner }) {
            skus.add("mono")
        }
        if (items.any { it is PreviewItem.ReplichromeBanner }) {
            skus.add("replichrome_mini")
        }

        if (skus.isNotEmpty()) {
            querySkuDetails(billingManager, skus)
        }
    }

    private fun querySkuDetails(iabHelper: BillingManager, list: List<String>) {
        // Asks for in-app product details; results reach skuListener.
        iabHelper.querySkuDetailsAsync("inapp", list, skuListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // The view type is itself a layout id, so it can be inflated directly.
        val view =
                LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.bloom_banner -> FilterPreviewAdapter.BloomViewHolder(view)
            R.layout.mono_banner -> FilterPreviewAdapter.MonoViewHolder(view)
            R.layout.replichrome_banner -> FilterPreviewAdapter.ReplichromeViewHolder(view)
            else -> FilterPreviewAdapter.ProcessingViewHolder(view)
        }
    }

    /**
     * Returns layout ids as view types, which onCreateViewHolder inflates and SpanLookup reads.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is PreviewItem.StepPreview -> R.layout.processing_adapter_item
        is PreviewItem.BloomBanner -> R.layout.bloom_banner
        is PreviewItem.MonoBanner -> R.layout.mono_banner
        is PreviewItem.ReplichromeBanner -> R.layout.replichrome_banner
    }

    override fun getItemCount() = items.size

    /**
     * The holder casts rely on getItemViewType and onCreateViewHolder pairing each item kind with
     * its holder class.
     */
    override fun onBindViewHolder(holder: FilterPreviewAdapter.BaseViewHolder, position: Int) {
        val item = items[position]
        when (item) {
            is PreviewItem.BloomBanner -> {
                // Copies the latest price into the item at every bind, so a price arriving after
                // the first bind shows once notifyItemChanged rebinds it.
                item.localPrice = bloomPrice
                (holder as FilterPreviewAdapter.BloomViewHolder).bind(item, this)
            }
            is PreviewItem.MonoBanner -> {
                item.localPrice = monoPrice
                (holder as FilterPreviewAdapter.MonoViewHolder).bind(item, this)
            }
            is PreviewItem.ReplichromeBanner -> {
                item.localPrice = replichromePrice
                (holder as FilterPreviewAdapter.ReplichromeViewHolder).bind(item, this)
            }
            is PreviewItem.StepPreview -> {
                (holder as FilterPreviewAdapter.ProcessingViewHolder).bind(
                        item,
                        this,
                        state,
                        source
                )
            }
        }
    }

    companion object {
        // Unlocked steps come first; each locked pack follows behind its own banner
        fun buildItems(recipeStepList: List<RecipeItem>): List<PreviewItem> {
            // Capacity matches the step count; up to three banners may be added beyond it.
            val initialSize = recipeStepList.size
            val items =
                    ArrayList<PreviewItem>(initialSize)

            // Each pack filter runs on what is left after the previous pack was removed, so a step
            // matching several pack checks lands only in the first: isEnabled, then isReversible,
            // then isGpuOnly.
            val workingList = recipeStepList.toMutableList()

            val bloomSteps = workingList.filter {
                it.isEnabled()
            }
            workingList.removeAll(bloomSteps)

            val monoSteps = workingList.filter {
                it.isReversible()
            }
            workingList.removeAll(monoSteps)

            val replichromeSteps = workingList.filter {
                it.isGpuOnly()
            }
            workingList.removeAll(replichromeSteps)

            // For example steps A (no flags), B (isEnabled), C (isEnabled and isReversible) and D
            // (isGpuOnly) give A, BloomBanner, B, C, ReplichromeBanner, D; no MonoBanner appears
            // because C was already taken.
            workingList.mapTo(items) { PreviewItem.StepPreview(it) }

            // A banner is added only when its pack has at least one step; an empty input yields an
            // empty list.
            if (bloomSteps.isNotEmpty()) {
                items.add(PreviewItem.BloomBanner())
                bloomSteps.mapTo(items) { PreviewItem.StepPreview(it) }
            }

            if (monoSteps.isNotEmpty()) {
                items.add(PreviewItem.MonoBanner())
                monoSteps.mapTo(items) { PreviewItem.StepPreview(it) }
            }

            if (replichromeSteps.isNotEmpty()) {
                items.add(PreviewItem.ReplichromeBanner())
                replichromeSteps.mapTo(items) { PreviewItem.StepPreview(it) }
            }

            return items
        }
    }
}
