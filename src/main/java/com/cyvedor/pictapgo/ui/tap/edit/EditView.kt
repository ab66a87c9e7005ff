/*
 * Turns taps on the buttons, the folder bar and the filter grid into one EditEvent stream, and
 * redraws the screen from each EditState passed to render. While attached, the view listens for
 * preference changes and for presses on the preview. Detaching disposes those subscriptions and
 * removes the layout manager. render chooses which children are visible for each state, loads or
 * clears the background through Picasso, and rebuilds the filter adapter for list states. The
 * adapter's actions are sent into the same relay that events merges.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.BaseActivity
import com.cyvedor.pictapgo.ui.widget.AdjustmentImageView
import com.cyvedor.pictapgo.ui.widget.ImageSource
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.hide
import com.cyvedor.pictapgo.util.hideAll
import com.cyvedor.pictapgo.util.getContextColorStateList
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.show
import com.cyvedor.pictapgo.util.showAll
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.touches
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotterknife.bindView

class EditView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    private val backgroundImage: ImageView by bindView(R.id.edit_background_image)
    private val pic: TextView by bindView(R.id.edit_pic)
    private val help: ImageButton by bindView(R.id.edit_help)
    private val crop: ImageButton by bindView(R.id.edit_crop)
    private val go: TextView by bindView(R.id.edit_go)
    private val originalLabel: TextView by bindView(R.id.edit_original_label)
    private val previousLabel: TextView by bindView(R.id.edit_previous_label)
    private val previewImage: AdjustmentImageView by bindView(R.id.edit_preview_image)
    private val folderBar: FolderBarView by bindView(R.id.edit_folder_bar)
    private val recyclerView: RecyclerView by bindView(R.id.edit_recycler_view)
    private val emptyText: TextView by bindView(R.id.edit_empty_text)
    private val progressLayout: ViewGroup by bindView(R.id.edit_progress_layout)
    /**
     * Three-column grid. render swaps its span lookup for each new adapter, and
     * onDetachedFromWindow resets it.
     */
    private val layoutManager = GridLayoutManager(context, 3)
    private var adapter: FilterPreviewAdapter? = null
    /**
     * Both handles start as already-disposed instances, so the isNotDisposed checks and dispose
     * calls are valid before the first adapter or touch subscription exists.
     */
    private var adapterSubscription: Disposable = Disposables.disposed()
    private var touchSubscription: Disposable = Disposables.disposed()
    private val disposables = CompositeDisposable()

    /**
     * Carries adapter actions into events. render subscribes this relay to each new adapter's
     * actionStream.
     */
    private val eventRelay: PublishRelay<EditEvent> = PublishRelay.create()

    /**
     * Built on first access without synchronization, so it should be read from the main thread.
     * Every subscriber gets the same merged button clicks, folder bar events and relay items.
     */
    val events: Observable<EditEvent> by lazy(LazyThreadSafetyMode.NONE) {
        Observable.mergeArray<EditEvent>(
                pic.clicks().map { EditEvent.Dismiss },
                help.clicks().map { EditEvent.ShowHelp },
                crop.clicks().map { EditEvent.ShowCrop },
                go.clicks().map { EditEvent.ShowShare },
                folderBar.events,
                eventRelay
        )
    }

    /**
     * Holds the last loaded background URI as a string, which render compares to skip reloading
     * the same image. It is reset to empty when a solid background is chosen.
     */
    private var backgroundUri = ""

    /**
     * Redraws the grid when one of the three ownership flags changes, so the items reflect the
     * current flags. Any other key is ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (!arrayOf("bloomOwned", "monoOwned", "replichromeMiniOwned").contains(key)) return@OnSharedPreferenceChangeListener
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        recyclerView.layoutManager = layoutManager
        OnboardingPrefs.registerListener(preferenceListener)
        // The check keeps a second touch subscription from being stacked on top of one that is
        // still live.
        if (touchSubscription.isDisposed) {
            touchSubscription = previewImage.touches()
                    .filter { it.action == ACTION_UP || it.action == ACTION_DOWN }
                    .map {
                        // Pressing the start half of the preview shows the original, the other half the previous image
                        val right = when (resources.getBoolean(R.bool.isRTL)) {
                            // In right-to-left layouts the start half is on the right. With a
                            // width of 1000, x = 700 picks the original in RTL but the previous
                            // image in LTR.
                            true -> it.x > previewImage.width / 2
                            false -> it.x < previewImage.width / 2
                        }

                        when {
                            // Release is tested first, so lifting the finger on either half
                            // returns to the filtered image.
                            it.action == ACTION_UP -> EditEvent.ShowFiltered
                            right -> EditEvent.ShowOriginal
                            else -> EditEvent.ShowPrevious
                        }
                    }
                    .subscribe {
                        // These events come from the map above and are consumed here; they never
                        // reach the events stream. The else branch covers the remaining EditEvent
                        // cases, which this map does not produce.
                        when (it) {
                            EditEvent.ShowOriginal -> {
                                originalLabel.show()
                                previousLabel.hide()
                                previewImage.setImageSource(ImageSource.ORIGINAL)
                                AnalyticsTracker.trackEvent(Action.ShowOriginal)
                            }
                            EditEvent.ShowFiltered -> {
                                hideAll(originalLabel, previousLabel)
                                previewImage.setImageSource(ImageSource.FILTER)
                            }
                            EditEvent.ShowPrevious -> {
                                originalLabel.hide()
                                previousLabel.show()
                                previewImage.setImageSource(ImageSource.PREVIOUS)
                                AnalyticsTracker.trackEvent(Action.ShowPrevious)
                            }
                            else -> throw IllegalArgumentException("Unhandled event")
                        }
                    }
        }

        // Below API N, the go button's end drawable is tinted in code with the text selector.
        // mutate keeps the tint from changing other users of the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val drawable = go.compoundDrawablesRelative[2].mutate()
            DrawableCompat.setTintList(drawable, getContextColorStateList(R.color.text_color_selector))
            go.setCompoundDrawablesRelative(null, null, drawable, null)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OnboardingPrefs.unregisterListener(preferenceListener)
        // Disposing both subscriptions and clearing disposables stops emissions into a detached
        // view.
        if (adapterSubscription.isNotDisposed()) adapterSubscription.dispose()
        if (touchSubscription.isNotDisposed()) touchSubscription.dispose()
        disposables.clear()
        // Resetting the span lookup releases the adapter's lookup object. onAttachedToWindow
        // reinstalls the layout manager when the view returns.
        layoutManager.spanSizeLookup = GridLayoutManager.DefaultSpanSizeLookup()
        recyclerView.layoutManager = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Bottom padding equals the taller of the two folder tabs, so the last grid row can scroll
        // clear of the folder bar. For example, tabs of 120 and 140 pixels give 140.
        recyclerView.setPaddingRelative(recyclerView.paddingStart, recyclerView.paddingTop, recyclerView.paddingEnd,
                Math.max(
                        folderBar.measureTab(FolderBarView.Tab.FILTERS),
                        folderBar.measureTab(FolderBarView.Tab.MY_STYLES)
                ))
    }

    fun render(state: EditState) {
        // Idle and AdjustmentPreview leave the background untouched. Each of the other handled
        // states carries a solidBackground flag.
        if (state != EditState.Idle && state !is EditState.AdjustmentPreview) {
            val solidBackground = when (state) {
                is EditState.Adjustments -> state.solidBackground
                is EditState.Filters -> state.solidBackground
                is EditState.MyStyle -> state.solidBackground
                else -> throw IllegalArgumentException("Unhandled state")
            }
            if (solidBackground) {
                // Cancelling the pending load before clearing stops a late Picasso result from
                // repainting the background.
                Picasso.get().cancelRequest(backgroundImage)
                backgroundImage.setImageBitmap(null)
                backgroundUri = ""
            } else {
                val uri = PicTapGoApp.instance.domainProvider.editDomain.activeBackground
                val newUri = uri.toString()
                // Repeated renders with the same active background skip the Picasso reload.
                if (newUri != backgroundUri) {
                    backgroundUri = newUri
                    Picasso.get().load(uri).fit().centerCrop().into(backgroundImage)
                }
            }
        }
        // Crop and share are disabled only in Idle; every other state enables them.
        crop.isEnabled = state !== EditState.Idle
        go.isEnabled = state !== EditState.Idle

        if (state == EditState.Idle) {
            hideAll(previewImage, originalLabel, previousLabel, recyclerView, emptyText)
            showAll(progressLayout)
        } else if (state is EditState.Adjustments) {
            hideAll(originalLabel, previousLabel, recyclerView, progressLayout, emptyText)
            showAll(previewImage)
        } else if (state is EditState.Filters || state is EditState.MyStyle) {
            hideAll(originalLabel, previousLabel, previewImage, progressLayout)
            showAll(recyclerView)

            // Each Filters or MyStyle render drops the previous adapter's subscription and builds
            // a new adapter from the state. The context must be a BaseActivity, or the cast
            // throws.
            if (adapterSubscription.isNotDisposed()) adapterSubscription.dispose()
            adapter = FilterPreviewAdapter(state, (context as BaseActivity).requireBillingManager())
            // The default lookup is in place while the adapter is swapped, and the new adapter's
            // own lookup replaces it once the RecyclerView holds that adapter.
            layoutManager.spanSizeLookup = GridLayoutManager.DefaultSpanSizeLookup()
            adapterSubscription = adapter!!.actionStream.subscribe(eventRelay)
            recyclerView.adapter = adapter
            layoutManager.spanSizeLookup = adapter!!.spanLookup
            if (adapter!!.itemCount > 0) {
                emptyText.hide()
            } else {
                // The message follows the MyStyle type: 0 favorites, 1 history, 2 recipes, 3 most
                // used. Filters, and any other type value, keep the generic empty-filter text.
                var stringRes = R.string.empty_filter_list
                if (state is EditState.MyStyle) {
                    when (state.type) {
                        0 -> stringRes = R.string.empty_favorite_list
                        1 -> stringRes = R.string.empty_history_list
                        2 -> stringRes = R.string.empty_recipe_list
                        3 -> stringRes = R.string.empty_most_used_list
                    }
                }
                emptyText.setText(stringRes)
                emptyText.show()
            }
        }
        // The folder bar receives every state, Idle included.
        folderBar.setState(state)
    }
}
