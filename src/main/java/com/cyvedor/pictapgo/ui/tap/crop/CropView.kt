/*
 * Shows the crop and rotate screen: it turns a CropState into visible controls, background and
 * preview, and turns user input into one stream of CropEvent values. The host subscribes to events
 * and pushes new states back through setState. The ready flag ties the two sides together: it is
 * false while setState writes values into the slider and angle dial, so those writes are not
 * echoed back as user events. Attaching to a window sets the slider range, subscribes preview
 * touches to stop the angle fling and centres the aspect strip once; detaching undoes the
 * subscription and ends transitions.
 */
package com.cyvedor.pictapgo.ui.tap.crop

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.transition.TransitionManager
import android.support.transition.TransitionSet
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import kotterknife.bindView as view
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.ui.widget.AngleSelectionView
import com.cyvedor.pictapgo.ui.widget.CropRotateView
import com.cyvedor.pictapgo.util.getContextColor
import com.cyvedor.pictapgo.util.hideAll
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.showAll
import com.cyvedor.pictapgo.transition.fadeInTransition
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.changeEvents
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotlin.math.sqrt

class CropView @JvmOverloads constructor(
	context: Context,
	attributeSet: AttributeSet
) : ConstraintLayout(context, attributeSet) {
	companion object {
		/**
		 * Slider resolution: progress runs from 0 to this value, and onAttachedToWindow sets it as
		 * the SeekBar max.
		 */
		private const val SLIDER_FACTOR = 500

		// Slider progress 0..SLIDER_FACTOR maps to a scale of 2.0..0.5 (and back)
		private fun progressToScale(progress: Int): Float {
			// Flips and normalises progress to r in 1..0, so the left end of the slider gives the
			// widest scale.
			val reversedProgress = (SLIDER_FACTOR - progress).toFloat() / SLIDER_FACTOR
			// Computes r² + 0.5r + 0.5: progress 0 gives r=1 and 2.0, progress 250 gives r=0.5 and
			// 1.0, and progress 500 gives r=0 and 0.5.
			return reversedProgress * reversedProgress + reversedProgress * 0.5f + 0.5f
		}

		private fun scaleToProgress(scale: Float): Int {
			// Inverts progressToScale by completing the square: scale = (r + 0.25)² + 0.4375, so r
			// = sqrt(scale − 0.4375) − 0.25. For scale 1.0 that is sqrt(0.5625) − 0.25 = 0.5.
			val digit = sqrt(scale - 0.4375f) - 0.25f
			// Maps r back to progress, truncating toward zero: r=0.5 gives 250, and scale 2.0
			// gives r=1 and progress 0.
			return (SLIDER_FACTOR * (1.0f - digit)).toInt()
		}
	}

	private val cancel by view<TextView>(R.id.crop_cancel)
	private val apply by view<TextView>(R.id.crop_apply)

	private val backgroundImage by view<ImageView>(R.id.crop_background_image)
	private val previewImage by view<CropRotateView>(R.id.crop_image_preview)

	private val cropControls by view<ViewGroup>(R.id.crop_controls_layout)
	private val cropMode by view<ImageView>(R.id.crop_controls_mode_crop)
	private val rotateMode by view<ImageView>(R.id.crop_controls_mode_rotate)

	private val cropSliderLayout by view<ViewGroup>(R.id.crop_controls_crop_slider_layout)
	private val cropSlider by view<SeekBar>(R.id.crop_controls_crop_slider)

	private val cropAspectLayout by view<HorizontalScrollView>(R.id.crop_controls_aspect_options)
	private val aspect16x9 by view<ImageView>(R.id.crop_controls_aspect_16_9)
	private val aspect3x2 by view<ImageView>(R.id.crop_controls_aspect_3_2)
	private val aspect7x5 by view<ImageView>(R.id.crop_controls_aspect_7_5)
	private val aspect4x3 by view<ImageView>(R.id.crop_controls_aspect_4_3)
	private val aspect5x4 by view<ImageView>(R.id.crop_controls_aspect_5_4)
	private val aspect1x1 by view<ImageView>(R.id.crop_controls_aspect_1_1)
	private val aspect4x5 by view<ImageView>(R.id.crop_controls_aspect_4_5)
	private val aspect3x4 by view<ImageView>(R.id.crop_controls_aspect_3_4)
	private val aspect5x7 by view<ImageView>(R.id.crop_controls_aspect_5_7)
	private val aspect2x3 by view<ImageView>(R.id.crop_controls_aspect_2_3)
	private val aspect9x16 by view<ImageView>(R.id.crop_controls_aspect_9_16)

	private val rotateControls by view<ViewGroup>(R.id.crop_controls_rotate_controls)
	private val horizontalFlip by view<ImageButton>(R.id.crop_controls_rotate_horizontal_flip)
	private val verticalFlip by view<ImageButton>(R.id.crop_controls_rotate_vertical_flip)
	private val rotateAnticlockwise by view<ImageButton>(R.id.crop_controls_rotate_anticlockwise)
	private val rotateClockwise by view<ImageButton>(R.id.crop_controls_rotate_clockwise)
	private val angleSelection by view<AngleSelectionView>(R.id.crop_controls_angle_selection)

	private val progressLayout by view<ViewGroup>(R.id.crop_progress_layout)

	/**
	 * Unsynchronised lazy. The merged stream is built once, on first access, from all the bound
	 * views. Reset carries whether crop mode was active at the moment of the double tap. Slider
	 * and angle events pass only while ready is true.
	 */
	val events: Observable<CropEvent> by lazy(LazyThreadSafetyMode.NONE) {
		Observable.mergeArray(
			cancel.clicks().map { CropEvent.Back },
			apply.clicks().map { CropEvent.Save },
			previewImage.doubleTapped.map { CropEvent.Reset(state is CropState.CropMode) },
			cropMode.clicks().map { CropEvent.EnterCropMode },
			rotateMode.clicks().map { CropEvent.EnterRotateMode },
			cropSlider.changeEvents().filter { ready }
				.map { CropEvent.AspectChanged(progressToScale(it.view().progress)) },
			aspect16x9.clicks().map { CropEvent.AspectChanged(16.0f / 9) },
			aspect3x2.clicks().map { CropEvent.AspectChanged(3.0f / 2) },
			aspect7x5.clicks().map { CropEvent.AspectChanged(7.0f / 5) },
			aspect4x3.clicks().map { CropEvent.AspectChanged(4.0f / 3) },
			aspect5x4.clicks().map { CropEvent.AspectChanged(5.0f / 4) },
			aspect1x1.clicks().map { CropEvent.AspectChanged(1.0f) },
			aspect4x5.clicks().map { CropEvent.AspectChanged(4.0f / 5) },
			aspect3x4.clicks().map { CropEvent.AspectChanged(3.0f / 4) },
			aspect5x7.clicks().map { CropEvent.AspectChanged(5.0f / 7) },
			aspect2x3.clicks().map { CropEvent.AspectChanged(2.0f / 3) },
			aspect9x16.clicks().map { CropEvent.AspectChanged(9.0f / 16) },
			horizontalFlip.clicks().map { CropEvent.FlipHorizontal },
			verticalFlip.clicks().map { CropEvent.FlipVertical },
			rotateAnticlockwise.clicks().map { CropEvent.RotateAnticlockwise },
			rotateClockwise.clicks().map { CropEvent.RotateClockwise },
			angleSelection.angleChanges.filter { ready }.map { CropEvent.RotationChanged(it) }
		)
	}

	/**
	 * False while setState is applying a state, so programmatic slider and angle updates are
	 * filtered out of events.
	 */
	private var ready: Boolean = false
	/**
	 * Read when a double tap builds a Reset event and replaced by each setState call.
	 */
	private var state: CropState = CropState.Loading(true)
	/**
	 * Starts out already disposed, so the first attach subscribes.
	 */
	private var touchSubscription: Disposable = Disposables.disposed()

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		cropSlider.max = SLIDER_FACTOR
		// Subscribes only when there is no live subscription, so a repeated attach without a
		// detach does not stack listeners.
		if (touchSubscription.isDisposed)
			touchSubscription = previewImage.touched.subscribe { angleSelection.cancelFling() }
		// Centre the aspect options once they have been laid out
		viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
			override fun onGlobalLayout() {
				val crop = cropAspectLayout
				// Width by which the strip's content overflows the scroll view. Scrolling to half
				// of it centres the options, for example content 1200 in a 400 view scrolls to
				// 400.
				val size = cropAspectLayout.getChildAt(0).width - crop.width
				crop.scrollTo(size / 2, 0)
				// Removes itself after the first layout pass, so the centring runs once per attach
				// and later layouts keep the user's scroll position.
				viewTreeObserver.removeOnGlobalLayoutListener(this)
			}
		})
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		if (touchSubscription.isNotDisposed())
			touchSubscription.dispose()
		// Ends any fade started by setState on these controls, so nothing keeps animating after
		// the view leaves the window.
		TransitionManager.endTransitions(cropControls)
	}

	fun setState(state: CropState) {
		this.state = state
		// Must start before the visibility changes below, so the transition captures the before
		// and after states and fades the four control groups.
		TransitionManager.beginDelayedTransition(cropControls,
			TransitionSet()
				.addTransition(fadeInTransition(cropSliderLayout))
				.addTransition(fadeInTransition(rotateControls))
				.addTransition(fadeInTransition(cropAspectLayout))
				.addTransition(fadeInTransition(angleSelection)))
		ready = false
		// All three states carry the background choice, so it is applied even while loading.
		val isSolid = when (state) {
			is CropState.Loading -> state.useSolidBackground
			is CropState.CropMode -> state.useSolidBackground
			is CropState.RotateMode -> state.useSolidBackground
		}
		if (isSolid) {
			// Cancels any pending load first, so a late image cannot refill the background after
			// it was cleared.
			Picasso.get().cancelRequest(backgroundImage)
			backgroundImage.setImageBitmap(null)
		} else {
			Picasso.get().load(PicTapGoApp.instance.domainProvider.editDomain.activeBackground)
				.fit().centerCrop()
				.into(backgroundImage)
		}
		var cropColor = getContextColor(R.color.transparent)
		var rotateColor = getContextColor(R.color.colorPrimaryDark)
		// Loading shows only the progress layout. Each mode hides the other mode's controls and
		// the progress layout.
		when (state) {
			is CropState.Loading -> {
				hideAll(cropSliderLayout, cropAspectLayout,
					rotateControls, angleSelection)
				showAll(progressLayout)
			}
			is CropState.CropMode -> {
				hideAll(rotateControls, angleSelection, progressLayout)
				showAll(cropSliderLayout, cropAspectLayout)
				cropSlider.progress = scaleToProgress(state.aspect)
				// Swaps the two colours, so the dark highlight moves to the crop button.
				cropColor = rotateColor.also { rotateColor = cropColor }
			}
			is CropState.RotateMode -> {
				hideAll(cropSliderLayout, cropAspectLayout, progressLayout)
				showAll(rotateControls, angleSelection)
			}
		}
		// The loading state has no image data, so the mode buttons, preview and angle dial keep
		// their previous values.
		if (state is CropState.Loading)
			return
		cropMode.setBackgroundColor(cropColor)
		rotateMode.setBackgroundColor(rotateColor)
		// The else branches cannot be reached because of the return above; they only make the when
		// expressions complete.
		previewImage.imageLoaded = when (state) {
			is CropState.CropMode -> state.imageLoaded
			is CropState.RotateMode -> state.imageLoaded
			else -> throw IllegalArgumentException("Unhandled state")
		}
		previewImage.imageWidth = when (state) {
			is CropState.CropMode -> state.imageWidth
			is CropState.RotateMode -> state.imageWidth
			else -> throw IllegalArgumentException("Unhandled state")
		}
		previewImage.imageHeight = when (state) {
			is CropState.CropMode -> state.imageHeight
			is CropState.RotateMode -> state.imageHeight
			else -> throw IllegalArgumentException("Unhandled state")
		}
		previewImage.aspect = when (state) {
			is CropState.CropMode -> state.aspect
			is CropState.RotateMode -> state.aspect
			else -> throw IllegalArgumentException("Unhandled state")
		}
		angleSelection.angle = when (state) {
			is CropState.CropMode -> state.rotationAngle
			is CropState.RotateMode -> state.rotationAngle
			else -> throw IllegalArgumentException("Unhandled state")
		}
		// Set last, after every programmatic update, so only later user changes to the slider and
		// angle reach events.
		ready = true
	}
}
