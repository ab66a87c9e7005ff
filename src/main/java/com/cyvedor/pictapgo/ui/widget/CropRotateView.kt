/*
 * Shows the bitmap being cropped behind a fixed crop frame with a rule-of-thirds grid, and lets
 * the user pan and pinch to move and resize the crop box held in the app's crop domain. Touch
 * handlers replace that crop box and then call updateLayout, which rebuilds the frame, the grid
 * and the image matrix from the box before the next redraw. updateLayout also runs on measure, on
 * size change and whenever imageWidth, imageHeight or aspect is set. Every touch event is
 * announced on touched, and double taps are announced on doubleTapped.
 */
package com.cyvedor.pictapgo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.getContextColor
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class CropRotateView : View, View.OnTouchListener {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
    super(context, attrs, defStyleAttr)

  private val imageMatrix = Matrix()
  private var padding = 8f
  private val framePaint = Paint()
  private val gridPaint = Paint()
  private val cropRect = RectF()
  /**
   * Holds four lines of four coordinates each (x0, y0, x1, y1), as drawLines expects: two
   * verticals, then two horizontals, at thirds.
   */
  private val gridLines = FloatArray(16)
  /**
   * Pointer count of the previous event; a change is treated as a restart of the gesture.
   */
  private var pointerCount = 0
  private val lastTouch = PointF()
  private val dragDelta = PointF()
  /**
   * Scratch buffer reused for mapping the drag delta without allocating on every move.
   */
  private val pointBuffer = FloatArray(2)
  private val rotationMatrix = Matrix()
  /**
   * Screen pixels per crop-box unit; it is set in updateLayout and inverted when converting drags.
   */
  private var imageScale = 0f

  var imageLoaded = false
    set(value) {
      field = value

      invalidate()
    }

  var imageWidth = 0f
    set(value) {
      field = value

      updateLayout()

      invalidate()
    }

  var imageHeight = 0f
    set(value) {
      field = value

      updateLayout()

      invalidate()
    }

  var aspect = 0f
    set(value) {
      field = value

      updateLayout()

      invalidate()
    }

  private val touchedRelay = PublishRelay.create<Unit>()

  val touched: Observable<Unit> = touchedRelay

  private val doubleTapRelay = PublishRelay.create<Unit>()

  val doubleTapped: Observable<Unit> = doubleTapRelay

  private val doubleTapListener = DoubleTapListener()
  private val gestureDetector = GestureDetector(context, doubleTapListener)
  private val scaleListener = ScaleListener()
  private val scaleDetector = ScaleGestureDetector(context, scaleListener)

  init {
    val color = getContextColor(R.color.crop_aspect_lines)
    framePaint.color = color
    framePaint.style = Paint.Style.STROKE

    gridPaint.color = color
    gridPaint.style = Paint.Style.STROKE

    setOnTouchListener(this)
  }

  /**
   * Example: a 1000x600 view with 8px padding leaves 984x584. At aspect 1.5 the full width would
   * need a height of 656, so the width drops one pixel at a time to 876, giving a height of 584.
   * The frame is then centred at left 62, top 8.
   */
  private fun updateLayout() {
    val retainedWidth = measuredWidth - (2 * padding)
    val retainedHeight = measuredHeight - (2 * padding)

    var cropHeight = retainedWidth / aspect
    var cropWidth = retainedWidth

    // shrink the crop width until the crop area fits the available height
    while (cropHeight > retainedHeight) {
      cropWidth--
      cropHeight = cropWidth / aspect
    }

    val cropLeft = padding + (retainedWidth - cropWidth) / 2f
    val cropTop = padding + (retainedHeight - cropHeight) / 2f
    val cropRight = cropLeft + cropWidth
    val cropBottom = cropTop + cropHeight

    cropRect.set(cropLeft, cropTop, cropRight, cropBottom)

    var lineX = cropLeft + 0.33333334f * cropWidth
    gridLines[0] = lineX
    gridLines[1] = cropTop
    gridLines[2] = lineX
    gridLines[3] = cropBottom
    lineX = cropLeft + 0.6666667f * cropWidth
    gridLines[4] = lineX
    gridLines[5] = cropTop
    gridLines[6] = lineX
    gridLines[7] = cropBottom
    var lineY = cropTop + 0.33333334f * cropHeight
    gridLines[8] = cropLeft
    gridLines[9] = lineY
    gridLines[10] = cropRight
    gridLines[11] = lineY
    lineY = cropTop + 0.6666667f * cropHeight
    gridLines[12] = cropLeft
    gridLines[13] = lineY
    gridLines[14] = cropRight
    gridLines[15] = lineY

    // Post-concatenation applies these steps in order: flip about the image centre, rotate about
    // the box centre, and translate by the negative box translation. The result is then scaled so
    // the rotation-safe width fills the frame, and finally shifted into the frame.
    val cropBox = PicTapGoApp.instance.domainProvider.cropDomain.cropBox
    val rotateDegrees = cropBox.rotation.degrees
    val center = cropBox.center
    val rotationSafeSize = cropBox.rotationSafeWidthHeight
    val defaultScale = cropWidth / rotationSafeSize.first
    imageScale = defaultScale
    imageMatrix.reset()

    if (cropBox.isFlippedHorizontal) imageMatrix.postScale(
      -1f,
      1f,
      imageWidth / 2f,
      imageHeight / 2f
    )
    if (cropBox.isFlippedVertical) imageMatrix.postScale(
      1f,
      -1f,
      imageWidth / 2f,
      imageHeight / 2f
    )
    imageMatrix.postRotate(rotateDegrees, center.x, center.y)
    imageMatrix.postTranslate(-cropBox.translation.x, -cropBox.translation.y)
    imageMatrix.postScale(imageScale, imageScale)
    imageMatrix.postTranslate(cropLeft, cropTop)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    padding =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)

    framePaint.strokeWidth =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
    gridPaint.strokeWidth =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)

    updateLayout()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    updateLayout()

    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The bitmap is fetched from the crop domain only once imageLoaded is set.
    if (!imageLoaded) return

    val bitmap = PicTapGoApp.instance.domainProvider.cropDomain.bitmapHolder.bitmap

    canvas.drawBitmap(bitmap, imageMatrix, null)
    canvas.drawRect(cropRect, framePaint)
    canvas.drawLines(gridLines, gridPaint)
  }

  override fun onTouch(v: View, event: MotionEvent): Boolean {
    touchedRelay.accept(Unit)

    var consumed = gestureDetector.onTouchEvent(event)

    // When fingers are added or lifted, only the anchor point is reset and the event skips the
    // scale detector. This keeps the change of reference pointer from moving the box.
    if (pointerCount != event.pointerCount) {
      pointerCount = event.pointerCount
      lastTouch.x = event.x
      lastTouch.y = event.y
      return consumed
    }

    consumed = consumed or scaleDetector.onTouchEvent(event)

    if (pointerCount == 1) {
      if (event.action == MotionEvent.ACTION_DOWN) {
        lastTouch.x = event.x
        lastTouch.y = event.y
        return true
      } else if (event.action == MotionEvent.ACTION_MOVE) {
        val presenter = PicTapGoApp.instance.domainProvider.cropDomain
        // The delta runs from the new point to the old one, so the box moves opposite to the
        // finger.
        pointBuffer[0] = lastTouch.x - event.x
        pointBuffer[1] = lastTouch.y - event.y // screen coordinates
        // Locks the crop box instance read on entry while it is replaced with moved copies.
        synchronized(presenter.cropBox) {
          rotationMatrix.reset()
          // Undoing the box rotation and scaling by 1/imageScale turns screen pixels into crop-box
          // units; at imageScale 2, a 10px drag moves the box 5 units.
          rotationMatrix.setRotate(360f - presenter.cropBox.rotation.degrees)
          val scale = 1f / imageScale
          rotationMatrix.postScale(scale, scale)
          // screen coordinates to crop box local coordinates
          rotationMatrix.mapPoints(pointBuffer)
          // now, ensure drag delta doesn't go out of valid bounds
          dragDelta.x = pointBuffer[0]
          dragDelta.y = pointBuffer[1]
          presenter.cropBox = presenter.cropBox.translatedBy(dragDelta)
          // After the move, the box is translated again by the negation of the translation the
          // bounds compute to contain it.
          presenter.bounds
            .translationToContain(presenter.cropBox)
            .also { it.x = -it.x; it.y = -it.y }
            .let(presenter.cropBox::translatedBy)
            .also { presenter.cropBox = it }
        }
        // The image matrix depends on the box, so the layout must be rebuilt before redrawing.
        updateLayout()
        invalidate()
        lastTouch.x = event.x
        lastTouch.y = event.y
        return true
      }
    }

    return consumed
  }

  private inner class DoubleTapListener : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true marks the double tap as handled after announcing it.
     */
    override fun onDoubleTap(event: MotionEvent): Boolean {
      doubleTapRelay.accept(Unit)
      return true
    }
  }

  private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    private var previousSpan = 0f

    /**
     * Records the starting span, so each onScale step compares against the step before.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
      previousSpan = detector.currentSpan
      return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
      val currentSpan = detector.currentSpan
      // The ratio is previous over current, so spreading the fingers shrinks the box: a span
      // growing from 200 to 250 scales it by 0.8.
      val scale = previousSpan / currentSpan

      val presenter = PicTapGoApp.instance.domainProvider.cropDomain
      synchronized(presenter.cropBox) {
        presenter.cropBox = presenter.cropBox.scaledBy(scale)
        // After scaling, the box is fitted back within the crop bounds.
        presenter.cropBox = presenter.cropBox.adjustToBeContainedWithin(presenter.bounds)
      }
      updateLayout()
      invalidate()

      previousSpan = currentSpan

      return true
    }
  }
}
