/*
 * A custom LinearLayout for an edit screen's folder bar. It inflates three section headers
 * (adjustments, filters, my style), a row of type options for each, and adjustment controls made
 * of undo, a slider and redo. The owner pushes an EditState into setState. setState picks the tab,
 * starts the transitions, colours the headers and hands the state to one apply method, which shows
 * its row, hides the other rows and highlights the selected type. User input goes out through
 * events: clicks are mapped to EditEvent values and merged with a relay that carries slider
 * events. The ready flag mutes the slider while setState runs. The adjustment controls slide out
 * when another tab is chosen and are hidden by a delayed reset, and setState cancels both when the
 * adjustments tab returns.
 */
package com.cyvedor.pictapgo.ui.tap.edit

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Path
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.transition.TransitionManager
import android.support.transition.TransitionSet
import android.support.transition.ChangeBounds
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.widget.ImageViewCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.transition.fadeInTransition
import com.cyvedor.pictapgo.transition.slideInTransition
import com.cyvedor.pictapgo.transition.slideTransition
import com.cyvedor.pictapgo.util.getContextColor
import com.cyvedor.pictapgo.util.getContextColorStateList
import com.cyvedor.pictapgo.util.hide
import com.cyvedor.pictapgo.util.hideAll
import com.cyvedor.pictapgo.util.setVisible
import com.cyvedor.pictapgo.util.showAll
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class FolderBarView(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {
    /**
     * Each of these getters calls findViewById on every access and caches nothing. So they work
     * only after the layout is inflated in init, and every use does a fresh lookup in the view
     * tree.
     */
    private val sectionsLayout: ViewGroup get() = findViewById(R.id.folder_bar_sections_layout)
    private val sectionAdjustmentsLayout: ViewGroup get() = findViewById(R.id.folder_bar_section_adjustments_layout)
    private val sectionAdjustmentsImage: ImageView get() = findViewById(R.id.folder_bar_section_adjustments_image)
    private val sectionAdjustmentsText: TextView get() = findViewById(R.id.folder_bar_section_adjustments_text)
    private val sectionFiltersLayout: ViewGroup get() = findViewById(R.id.folder_bar_section_filters_layout)
    private val sectionFiltersImage: ImageView get() = findViewById(R.id.folder_bar_section_filters_image)
    private val sectionFiltersText: TextView get() = findViewById(R.id.folder_bar_section_filters_text)
    private val sectionMyStyleLayout: ViewGroup get() = findViewById(R.id.folder_bar_section_my_style_layout)
    private val sectionMyStyleImage: ImageView get() = findViewById(R.id.folder_bar_section_my_style_image)
    private val sectionMyStyleText: TextView get() = findViewById(R.id.folder_bar_section_my_style_text)
    private val tabControlsLayout: ViewGroup get() = findViewById(R.id.folder_bar_tab_types_layout)
    private val adjustmentControls: ViewGroup get() = findViewById(R.id.folder_bar_adjustment_controls_layout)
    private val undo: TextView get() = findViewById(R.id.folder_bar_adjustments_undo)
    private val adjustmentSlider: SeekBar get() = findViewById(R.id.folder_bar_adjustments_slider)
    private val redo: TextView get() = findViewById(R.id.folder_bar_adjustments_redo)
    private val adjustmentTypesLayout: ViewGroup get() = findViewById(R.id.folder_bar_adjustment_types_layout)
    private val adjustmentFilterLayout: ViewGroup get() = findViewById(R.id.folder_bar_adjustment_type_filter_layout)
    private val adjustmentFilterImage: ImageView get() = findViewById(R.id.folder_bar_adjustment_type_filter_image)
    private val adjustmentFilterText: TextView get() = findViewById(R.id.folder_bar_adjustment_type_filter_text)
    private val adjustmentLightLayout: ViewGroup get() = findViewById(R.id.folder_bar_adjustment_type_light_layout)
    private val adjustmentLightImage: ImageView get() = findViewById(R.id.folder_bar_adjustment_type_light_image)
    private val adjustmentLightText: TextView get() = findViewById(R.id.folder_bar_adjustment_type_light_text)
    private val adjustmentContrastLayout: ViewGroup get() = findViewById(R.id.folder_bar_adjustment_type_contrast_layout)
    private val adjustmentContrastImage: ImageView get() = findViewById(R.id.folder_bar_adjustment_type_contrast_image)
    private val adjustmentContrastText: TextView get() = findViewById(R.id.folder_bar_adjustment_type_contrast_text)
    private val adjustmentColorLayout: ViewGroup get() = findViewById(R.id.folder_bar_adjustment_type_color_layout)
    private val adjustmentColorImage: ImageView get() = findViewById(R.id.folder_bar_adjustment_type_color_image)
    private val adjustmentColorText: TextView get() = findViewById(R.id.folder_bar_adjustment_type_color_text)
    private val adjustmentWarmthLayout: ViewGroup get() = findViewById(R.id.folder_bar_adjustment_type_warmth_layout)
    private val adjustmentWarmthImage: ImageView get() = findViewById(R.id.folder_bar_adjustment_type_warmth_image)
    private val adjustmentWarmthText: TextView get() = findViewById(R.id.folder_bar_adjustment_type_warmth_text)
    private val filterTypesLayout: ViewGroup get() = findViewById(R.id.folder_bar_filter_types_layout)
    private val filterAllLayout: ViewGroup get() = findViewById(R.id.folder_bar_filter_type_all_layout)
    private val filterAllImage: ImageView get() = findViewById(R.id.folder_bar_filter_type_all_image)
    private val filterAllText: TextView get() = findViewById(R.id.folder_bar_filter_type_all_text)
    private val filterBasicsLayout: ViewGroup get() = findViewById(R.id.folder_bar_filter_type_basics_layout)
    private val filterBasicsImage: ImageView get() = findViewById(R.id.folder_bar_filter_type_basics_image)
    private val filterBasicsText: TextView get() = findViewById(R.id.folder_bar_filter_type_basics_text)
    private val filterColorLayout: ViewGroup get() = findViewById(R.id.folder_bar_filter_type_color_layout)
    private val filterColorImage: ImageView get() = findViewById(R.id.folder_bar_filter_type_color_image)
    private val filterColorText: TextView get() = findViewById(R.id.folder_bar_filter_type_color_text)
    private val filterBWLayout: ViewGroup get() = findViewById(R.id.folder_bar_filter_type_bw_layout)
    private val filterBWImage: ImageView get() = findViewById(R.id.folder_bar_filter_type_bw_image)
    private val filterBWText: TextView get() = findViewById(R.id.folder_bar_filter_type_bw_text)
    private val myStyleTypesLayout: ViewGroup get() = findViewById(R.id.folder_bar_my_style_types_layout)
    private val myStyleFavoritesLayout: ViewGroup get() = findViewById(R.id.folder_bar_my_style_type_favorites_layout)
    private val myStyleFavoritesImage: ImageView get() = findViewById(R.id.folder_bar_my_style_type_favorites_image)
    private val myStyleFavoritesText: TextView get() = findViewById(R.id.folder_bar_my_style_type_favorites_text)
    private val myStyleHistoryLayout: ViewGroup get() = findViewById(R.id.folder_bar_my_style_type_history_layout)
    private val myStyleHistoryImage: ImageView get() = findViewById(R.id.folder_bar_my_style_type_history_image)
    private val myStyleHistoryText: TextView get() = findViewById(R.id.folder_bar_my_style_type_history_text)
    private val myStyleRecipesLayout: ViewGroup get() = findViewById(R.id.folder_bar_my_style_type_recipes_layout)
    private val myStyleRecipesImage: ImageView get() = findViewById(R.id.folder_bar_my_style_type_recipes_image)
    private val myStyleRecipesText: TextView get() = findViewById(R.id.folder_bar_my_style_type_recipes_text)
    private val myStyleMostUsedLayout: ViewGroup get() = findViewById(R.id.folder_bar_my_style_type_most_used_layout)
    private val myStyleMostUsedImage: ImageView get() = findViewById(R.id.folder_bar_my_style_type_most_used_image)
    private val myStyleMostUsedText: TextView get() = findViewById(R.id.folder_bar_my_style_type_most_used_text)

    /**
     * Names the three top-level tabs; setState tracks them and measureTab reports a height for
     * each.
     */
    enum class Tab {
        ADJUSTMENTS,
        FILTERS,
        MY_STYLES,
    }

    /**
     * Gates slider events. setState clears it first and sets it again as its last step, so the
     * listener emits nothing while max and progress are applied from a state.
     */
    private var ready = false
    /**
     * Starts at ADJUSTMENTS, so a first setState with an adjustment state counts as no tab change
     * and runs no tab-switch transitions. An Idle state keeps whatever tab is stored here.
     */
    private var currentTab = Tab.ADJUSTMENTS
    /**
     * The adjustment index that slider events carry. setState overwrites it from the state's type,
     * and the start value 2 matches the light item's index in the click mappings below.
     */
    private var selectedIndex = 2
    /**
     * Bound to the main looper, so the delayed reset posted by animateOut runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** The running slide-out of the adjustment controls, cancelled when they are shown again. */
    private var slideOut: Animator? = null
    /**
     * Slider events are pushed in here and reach subscribers through the merged events stream.
     */
    private val eventRelay = PublishRelay.create<EditEvent>()
    /**
     * Built on first access of events, which must come after inflation because every clicks() call
     * resolves a view. share() gives all subscribers one upstream subscription, so each view gets
     * a single click binding. Header clicks carry -1 as the index. Adjustment items use 1 to 5,
     * and filter and my-style items use 0 to 3.
     */
    private val eventsLazy = lazy(LazyThreadSafetyMode.NONE) {
        Observable.mergeArray<EditEvent>(
            eventRelay,
            sectionAdjustmentsLayout.clicks().map { EditEvent.SelectAdjustment(-1) },
            sectionFiltersLayout.clicks().map { EditEvent.SelectFilters(-1) },
            sectionMyStyleLayout.clicks().map { EditEvent.SelectMyStyle(-1) },
            undo.clicks().map { EditEvent.Undo },
            redo.clicks().map { EditEvent.Redo },
            adjustmentFilterLayout.clicks().map { EditEvent.SelectAdjustment(1) },
            adjustmentLightLayout.clicks().map { EditEvent.SelectAdjustment(2) },
            adjustmentContrastLayout.clicks().map { EditEvent.SelectAdjustment(3) },
            adjustmentColorLayout.clicks().map { EditEvent.SelectAdjustment(4) },
            adjustmentWarmthLayout.clicks().map { EditEvent.SelectAdjustment(5) },
            filterAllLayout.clicks().map { EditEvent.SelectFilters(0) },
            filterBasicsLayout.clicks().map { EditEvent.SelectFilters(1) },
            filterColorLayout.clicks().map { EditEvent.SelectFilters(2) },
            filterBWLayout.clicks().map { EditEvent.SelectFilters(3) },
            myStyleFavoritesLayout.clicks().map { EditEvent.SelectMyStyle(0) },
            myStyleHistoryLayout.clicks().map { EditEvent.SelectMyStyle(1) },
            myStyleRecipesLayout.clicks().map { EditEvent.SelectMyStyle(2) },
            myStyleMostUsedLayout.clicks().map { EditEvent.SelectMyStyle(3) }
        ).share()
    }
    /**
     * Each read returns the same shared Observable instance created by eventsLazy.
     */
    val events: Observable<EditEvent> get() = eventsLazy.value

    init {
        // Attaches the folder_bar layout as children of this view; the slider lookup on the next
        // line depends on it.
        inflate(context, R.layout.folder_bar, this)
        adjustmentSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Emits only for drags by the user while ready is set, tagging the value with the
            // adjustment type currently selected.
            override fun onProgressChanged(v: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && ready) {
                    eventRelay.accept(EditEvent.AdjustmentChanged(selectedIndex, progress))
                }
            }

            // Touch start needs no event; only live changes and the final value are reported.
            override fun onStartTrackingTouch(v: SeekBar) = Unit

            // Reports the final slider value when a drag ends. It is not filtered by fromUser, so
            // only ready guards it.
            override fun onStopTrackingTouch(v: SeekBar) {
                if (ready) {
                    eventRelay.accept(EditEvent.AdjustmentChangeStopped(selectedIndex, v.progress))
                }
            }
        })
    }

    /**
     * Below API 24 the undo and redo compound drawables are tinted by hand with the text colour
     * selector. Index 0 of the relative array is the start drawable and index 2 the end drawable.
     * mutate() keeps the tint from spreading to other users of the same drawable. Both drawables
     * must be set in the layout.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            undo.compoundDrawablesRelative[0].mutate().let {
                DrawableCompat.setTintList(it, getContextColorStateList(R.color.text_color_selector))
                undo.setCompoundDrawablesRelative(it, null, null, null)
            }
            redo.compoundDrawablesRelative[2].mutate().let {
                DrawableCompat.setTintList(it, getContextColorStateList(R.color.text_color_selector))
                redo.setCompoundDrawablesRelative(null, null, it, null)
            }
        }
    }

    /**
     * Ends pending or running delayed transitions on the three scene roots used by setState so
     * none keep running after detachment.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        TransitionManager.endTransitions(this)
        TransitionManager.endTransitions(tabControlsLayout)
        TransitionManager.endTransitions(adjustmentTypesLayout)
    }

    /**
     * Applies a whole EditState, and is the only place ready and currentTab change. Any state
     * other than the five handled kinds throws.
     */
    fun setState(state: EditState) {
        ready = false

        // Both adjustment state kinds map to the adjustments tab. Idle keeps the current tab, so
        // for Idle the block below never animates.
        val newTab = when {
            state is EditState.Adjustments || state is EditState.AdjustmentPreview -> Tab.ADJUSTMENTS
            state is EditState.Filters -> Tab.FILTERS
            state is EditState.MyStyle -> Tab.MY_STYLES
            state == EditState.Idle -> currentTab
            else -> throw NoWhenBranchMatchedException()
        }

        // Tab-switch animations run only when the tab really changes, so repeated states within
        // one tab do not restart them.
        if (currentTab != newTab) {
            if (newTab == Tab.ADJUSTMENTS) {
                // Cancelling the slide-out still fires its onAnimationEnd, which posts the reset.
                // Removing the reset callback must therefore come after the cancel, or the posted
                // reset would hide the controls right after they are shown.
                adjustmentControls.clearAnimation()
                // Stops a slide-out still running and drops the reset it or an earlier animateOut
                // posted, which would otherwise hide the controls after they are shown again.
                slideOut?.cancel()
                handler.removeCallbacks(resetRunnable)
                // Hiding the controls and zeroing their offset before beginDelayedTransition makes
                // the transition capture them as hidden. When applyAdjustmentState later shows
                // them, they slide in from the bottom.
                adjustmentControls.hide()
                adjustmentControls.translationY = 0f
                TransitionManager.beginDelayedTransition(this, TransitionSet().addTransition(slideTransition(adjustmentControls, Gravity.BOTTOM)))
            }
            // Fades in whichever type row becomes visible once the apply methods toggle the rows
            // later in this call.
            TransitionManager.beginDelayedTransition(tabControlsLayout, TransitionSet()
                .addTransition(fadeInTransition(adjustmentTypesLayout))
                .addTransition(fadeInTransition(filterTypesLayout))
                .addTransition(fadeInTransition(myStyleTypesLayout))
            )
        }

        // Runs for every Adjustments state, not only on a tab change. applyAdjustmentState shows
        // or hides the filter item according to allowUndo, so the other four items are animated to
        // their new bounds over 300 ms while the filter item slides in. AdjustmentPreview states
        // skip this and change instantly.
        if (state is EditState.Adjustments) {
            TransitionManager.beginDelayedTransition(adjustmentTypesLayout, TransitionSet()
                .addTransition(ChangeBounds().setDuration(300L)
                    .addTarget(adjustmentLightLayout)
                    .addTarget(adjustmentContrastLayout)
                    .addTarget(adjustmentColorLayout)
                    .addTarget(adjustmentWarmthLayout)
                )
                .addTransition(slideInTransition(adjustmentFilterLayout))
            )
        }

        // Headers start non-accented, and only the branch for the active tab turns its own header
        // to the accent colour.
        val colorAccent = getContextColor(R.color.colorAccent)
        val colorNonAccent = getContextColor(R.color.text_color)

        var adjustments = colorNonAccent
        var filters = colorNonAccent
        var myStyle = colorNonAccent

        // This when has no else branch, so Idle matches nothing. All three headers end up
        // non-accented and the type rows keep their last state.
        when {
            state is EditState.Adjustments || state is EditState.AdjustmentPreview -> {
                currentTab = Tab.ADJUSTMENTS
                adjustments = colorAccent
                applyAdjustmentState(state)
            }
            state is EditState.Filters -> {
                currentTab = Tab.FILTERS
                filters = colorAccent
                applyFilterState(state)
            }
            state is EditState.MyStyle -> {
                currentTab = Tab.MY_STYLES
                myStyle = colorAccent
                applyMyStyleState(state)
            }
        }

        // The icon tint and the label colour are set as a pair so each header looks like one
        // element.
        ImageViewCompat.setImageTintList(sectionAdjustmentsImage, ColorStateList.valueOf(adjustments))
        sectionAdjustmentsText.setTextColor(adjustments)
        ImageViewCompat.setImageTintList(sectionFiltersImage, ColorStateList.valueOf(filters))
        sectionFiltersText.setTextColor(filters)
        ImageViewCompat.setImageTintList(sectionMyStyleImage, ColorStateList.valueOf(myStyle))
        sectionMyStyleText.setTextColor(myStyle)

        // From here on user slider moves emit events again.
        ready = true
    }

    /**
     * Accepts either adjustment state kind and throws for anything else. Unlike the other apply
     * methods it does not slide the controls out.
     */
    private fun applyAdjustmentState(state: EditState) {
        val adjustments = state as? EditState.Adjustments
        val preview = state as? EditState.AdjustmentPreview

        when {
            adjustments != null || preview != null -> {
                hideAll(
                        filterTypesLayout,
                        myStyleTypesLayout
                )
                showAll(adjustmentControls, adjustmentTypesLayout)
            }
            else -> throw IllegalArgumentException("Unhandled state")
        }

        // The type chosen here is also the slider's event index, and 1 to 5 select the five items
        // below.
        val index = when {
            adjustments != null -> adjustments.type
            preview != null -> preview.type
            else -> throw IllegalArgumentException("Unhandled state")
        }

        // Stored so that later slider events are tagged with this type.
        selectedIndex = index

        val colorAccent = getContextColor(R.color.colorAccent)
        val colorNonAccent = getContextColor(R.color.text_color)
        val colorDisabled = getContextColor(R.color.disabled_text_color)

        // Reads allowUndo from whichever state kind is present, and defaults to false.
        val allowUndo = adjustments?.allowUndo ?: preview?.allowUndo ?: false

        // The filter item uses the disabled colour when undo is not allowed, but the selected
        // index can still switch it to the accent colour below.
        var adjustmentFilter = if (allowUndo) colorNonAccent else colorDisabled
        var adjustmentLight = colorNonAccent
        var adjustmentContrast = colorNonAccent
        var adjustmentColor = colorNonAccent
        var adjustmentWarmth = colorNonAccent

        // Any index outside 1 to 5 leaves all five items non-accented.
        when (index) {
            1 -> adjustmentFilter = colorAccent
            2 -> adjustmentLight = colorAccent
            3 -> adjustmentContrast = colorAccent
            4 -> adjustmentColor = colorAccent
            5 -> adjustmentWarmth = colorAccent
        }

        undo.isEnabled = allowUndo
        // Redo uses its own flag with the same fallback as undo: Adjustments first, then the
        // preview, then false.
        redo.isEnabled = adjustments?.allowRedo ?: preview?.allowRedo ?: false

        // The filter item is enabled and visible only while undo is allowed. Its appearing and
        // disappearing is what the ChangeBounds set up in setState animates.
        adjustmentFilterLayout.isEnabled = allowUndo
        adjustmentFilterLayout.setVisible(allowUndo)
        ImageViewCompat.setImageTintList(adjustmentFilterImage, ColorStateList.valueOf(adjustmentFilter))
        adjustmentFilterText.setTextColor(adjustmentFilter)
        ImageViewCompat.setImageTintList(adjustmentLightImage, ColorStateList.valueOf(adjustmentLight))
        adjustmentLightText.setTextColor(adjustmentLight)
        ImageViewCompat.setImageTintList(adjustmentContrastImage, ColorStateList.valueOf(adjustmentContrast))
        adjustmentContrastText.setTextColor(adjustmentContrast)
        ImageViewCompat.setImageTintList(adjustmentColorImage, ColorStateList.valueOf(adjustmentColor))
        adjustmentColorText.setTextColor(adjustmentColor)
        ImageViewCompat.setImageTintList(adjustmentWarmthImage, ColorStateList.valueOf(adjustmentWarmth))
        adjustmentWarmthText.setTextColor(adjustmentWarmth)

        // Max must be set before progress because SeekBar clamps progress to max. With an old max
        // of 100, a new max of 200 and an amount of 150, setting progress first would clamp the
        // value to 100.
        val max = adjustments?.max ?: preview?.max ?: 0
        adjustmentSlider.max = max

        // These are programmatic changes, so fromUser is false, and ready is also false at this
        // point, so no AdjustmentChanged event is emitted.
        val amount = adjustments?.amount ?: preview?.amount ?: 0
        adjustmentSlider.progress = amount
    }

    /**
     * Slides the adjustment controls away, which does nothing if they are already hidden, then
     * leaves only the filter row visible. selectedIndex stays unchanged.
     */
    private fun applyFilterState(state: EditState.Filters) {
        adjustmentControls.animateOut()

        hideAll(
            adjustmentTypesLayout,
            myStyleTypesLayout
        )
        showAll(
            filterTypesLayout
        )

        val colorAccent = getContextColor(R.color.colorAccent)
        val colorNonAccent = getContextColor(R.color.text_color)

        var all = colorNonAccent
        var basics = colorNonAccent
        var color = colorNonAccent
        var bandw = colorNonAccent

        // Types 0 to 3 map to all, basics, colour and black-and-white. Any other value leaves all
        // four non-accented.
        when (state.type) {
            0 -> all = colorAccent
            1 -> basics = colorAccent
            2 -> color = colorAccent
            3 -> bandw = colorAccent
        }

        ImageViewCompat.setImageTintList(filterAllImage, ColorStateList.valueOf(all))
        filterAllText.setTextColor(all)
        ImageViewCompat.setImageTintList(filterBasicsImage, ColorStateList.valueOf(basics))
        filterBasicsText.setTextColor(basics)
        ImageViewCompat.setImageTintList(filterColorImage, ColorStateList.valueOf(color))
        filterColorText.setTextColor(color)
        ImageViewCompat.setImageTintList(filterBWImage, ColorStateList.valueOf(bandw))
        filterBWText.setTextColor(bandw)
    }

    /**
     * Follows the same pattern as applyFilterState for the my-style row. It also slides out the
     * adjustment controls and leaves only its own row visible.
     */
    private fun applyMyStyleState(state: EditState.MyStyle) {
        adjustmentControls.animateOut()

        hideAll(
            adjustmentTypesLayout,
            filterTypesLayout
        )
        showAll(
            myStyleTypesLayout
        )

        val colorAccent = getContextColor(R.color.colorAccent)
        val colorNonAccent = getContextColor(R.color.text_color)

        var favorites = colorNonAccent
        var history = colorNonAccent
        var recipes = colorNonAccent
        var mostUsed = colorNonAccent

        // Types 0 to 3 map to favorites, history, recipes and most used. Any other value leaves
        // all four non-accented.
        when (state.type) {
            0 -> favorites = colorAccent
            1 -> history = colorAccent
            2 -> recipes = colorAccent
            3 -> mostUsed = colorAccent
        }

        ImageViewCompat.setImageTintList(myStyleFavoritesImage, ColorStateList.valueOf(favorites))
        myStyleFavoritesText.setTextColor(favorites)
        ImageViewCompat.setImageTintList(myStyleHistoryImage, ColorStateList.valueOf(history))
        myStyleHistoryText.setTextColor(history)
        ImageViewCompat.setImageTintList(myStyleRecipesImage, ColorStateList.valueOf(recipes))
        myStyleRecipesText.setTextColor(recipes)
        ImageViewCompat.setImageTintList(myStyleMostUsedImage, ColorStateList.valueOf(mostUsed))
        myStyleMostUsedText.setTextColor(mostUsed)
    }

    /**
     * Adds up the measuredHeight values of the views each tab shows. It therefore reflects the
     * last measure pass, not the current visibility, and is zero before the first layout.
     */
    fun measureTab(tab: Tab) = when (tab) {
        Tab.ADJUSTMENTS -> sectionsLayout.measuredHeight + adjustmentControls.measuredHeight + adjustmentTypesLayout.measuredHeight
        Tab.FILTERS -> sectionsLayout.measuredHeight + filterTypesLayout.measuredHeight
        Tab.MY_STYLES -> sectionsLayout.measuredHeight + myStyleTypesLayout.measuredHeight
    }

    // Slides the view down by its own height; the reset runnable hides it afterwards.
    private fun ViewGroup.animateOut() {
        // Hidden views are skipped. For example, a switch from filters to my style after the reset
        // has run starts no second slide.
        if (visibility != View.VISIBLE) return

        // This clears only a legacy view Animation; it does not stop an ObjectAnimator started
        // earlier.
        clearAnimation()

        // The path keeps X fixed and moves Y down by the view's height. With a height of 120 and
        // translationY 0, Y goes from 0 to 120.
        val path = Path()
        path.moveTo(translationX, translationY)
        path.lineTo(translationX, translationY + height)
        // With two properties and a Path, the animator drives translationX from the path's x
        // values and translationY from its y values.
        val animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, View.TRANSLATION_Y, path).setDuration(300)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) = Unit
            // Also called after a cancel. Removing the reset first keeps at most one pending, and
            // the reset runs 600 ms after the slide stops.
            override fun onAnimationEnd(animation: Animator) {
                this@FolderBarView.handler.removeCallbacks(resetRunnable)
                this@FolderBarView.handler.postDelayed(resetRunnable, 600)
            }
            override fun onAnimationCancel(animation: Animator) = Unit
            override fun onAnimationRepeat(animation: Animator) = Unit
        })
        animator.interpolator = AccelerateDecelerateInterpolator()
        // Kept so setState can cancel the slide when the adjustments tab is chosen again.
        slideOut = animator
        animator.start()
    }

    // Hides the slid-out adjustment controls and restores their position.
    private val resetRunnable = Runnable {
        // Runs on the main looper from the delayed post. Zeroing translationY afterwards lets the
        // next slide-in start from the laid-out position.
        adjustmentControls.hide()
        adjustmentControls.translationY = 0f
    }
}
