/*
 * Draws a horizontal dial of one-degree ticks under a fixed pointer and lets the user scroll it to
 * pick an angle from 0 to 360. onMeasure sizes the pointer triangle, the tick heights, the label
 * text and its baseline from the view height. onDraw then lays out ticks and 15-degree labels
 * outward from the centre according to angle. A drag changes angle directly, while a fling hands
 * off to a FlingAnimation that writes angle through AngleProperty. Every assignment to angle
 * passes the range check, is pushed to angleChanges and triggers a redraw.
 */
package com.cyvedor.pictapgo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.getContextColor
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import kotlin.math.floor

class AngleSelectionView : View, View.OnTouchListener {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
    super(context, attrs, defStyleAttr)

  private var centerX = 0f
  private var shortTickHeight = 0f
  private var longTickHeight = 0f
  private var labelBaseline = 0f
  private var flingAnimation: FlingAnimation? = null
  private var touchLastX = 0f

  /**
   * Values outside 0..360 throw, and both ends are accepted; any accepted value is emitted even if
   * unchanged, and a redraw is scheduled.
   */
  var angle: Float = 0f
    set(value) {
      if (value < 0 || value > 360)
        throw IllegalArgumentException("Must be in range 0 to 360 was '$value'")

      field = value

      angleChangesRelay.accept(field)
      invalidate()
    }

  /**
   * Pixels per degree: one tick is drawn per degree, and drag and fling distances are divided by
   * it to turn pixels into degrees.
   */
  private var tickSpacing = 8f

  private val indicatorPaint = Paint()
  private val textPaint = Paint()
  private val minorTickPaint = Paint()
  private val majorTickPaint = Paint()

  private val leftPoint = PointF()
  private val rightPoint = PointF()
  private val tipPoint = PointF()
  private val indicatorPath = Path()

  private val angleChangesRelay = PublishRelay.create<Float>()
  val angleChanges: Observable<Float> = angleChangesRelay

  private val gestureListener = FlingGestureListener()
  private val gestureDetector = GestureDetector(context, gestureListener)

  init {
    val color = getContextColor(R.color.text_color)
    indicatorPaint.color = color
    indicatorPaint.style = Paint.Style.FILL

    textPaint.color = color

    minorTickPaint.color = color
    majorTickPaint.color = color

    indicatorPath.fillType = Path.FillType.EVEN_ODD

    setOnTouchListener(this)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    centerX = measuredWidth / 2f

    // With a height of 100px this gives pointer 15, long tick 40, short tick 24 and text size
    // (100-15-40)*0.75 = 33.75. The baseline is 15 + (100-40-15-33.75)*0.3 + 33.75 ≈ 52.1, which
    // places the labels between the pointer and the ticks.
    val indicatorSize = measuredHeight * 0.15f
    tickSpacing =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
    longTickHeight = measuredHeight * 0.4f
    shortTickHeight = longTickHeight * 0.6f

    textPaint.textSize = (measuredHeight - indicatorSize - longTickHeight) * 0.75f

    minorTickPaint.strokeWidth =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    majorTickPaint.strokeWidth =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)

    // The base points keep y = 0, so the triangle hangs from the top edge and points down to the
    // tip at indicatorSize.
    leftPoint.x = centerX - indicatorSize / 2
    rightPoint.x = leftPoint.x + indicatorSize
    tipPoint.x = centerX
    tipPoint.y = indicatorSize

    indicatorPath.reset()
    indicatorPath.moveTo(leftPoint.x, leftPoint.y)
    indicatorPath.lineTo(rightPoint.x, rightPoint.y)
    indicatorPath.lineTo(tipPoint.x, tipPoint.y)
    indicatorPath.lineTo(leftPoint.x, leftPoint.y)
    indicatorPath.close()

    labelBaseline =
      indicatorSize + (measuredHeight - longTickHeight - indicatorSize - textPaint.textSize) * 0.3f +
        textPaint.textSize
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    canvas.drawPath(indicatorPath, indicatorPaint)

    // The counter is the current whole degree modulo 5, and 0 marks a long tick. For angle 12.3 it
    // starts at 2, and the tick at centerX - 0.3*tickSpacing is the one for 12 degrees.
    var majorTickCounter = floor(angle % 5).toInt()
    val angleOverlap = (angle - floor(angle)) * tickSpacing

    var tickCenterX = centerX - angleOverlap

    // step back to the leftmost tick that is still on screen
    while (tickCenterX - tickSpacing >= 0) {
      tickCenterX -= tickSpacing
      majorTickCounter--
      if (majorTickCounter < 0) majorTickCounter += 5
    }

    while (tickCenterX < measuredWidth) {
      val isMajor = majorTickCounter == 0
      val tickHeight = if (isMajor) longTickHeight else shortTickHeight
      val tickPaint = if (isMajor) majorTickPaint else minorTickPaint

      // Ticks grow upward from the bottom edge.
      canvas.drawLine(
        tickCenterX,
        measuredHeight - tickHeight,
        tickCenterX,
        measuredHeight.toFloat(),
        tickPaint
      )

      // Wrapping the counter makes every fifth tick to the right a major one.
      majorTickCounter = (majorTickCounter + 1) % 5
      tickCenterX += tickSpacing
    }

    val labelSpacing = 15 * tickSpacing
    // Labels follow the same scheme in 15-degree steps. For angle 40, label 30 sits 10 ticks left
    // of centre, and stepping left from 0 wraps to 345.
    var labelAngle = (floor(angle / 15) * 15).toInt()
    val labelOverlap = (angle - labelAngle) * tickSpacing
    var labelCenterX = centerX - labelOverlap

    while (labelCenterX - labelSpacing > 0) {
      labelCenterX -= labelSpacing
      labelAngle -= 15
      if (labelAngle < 0) labelAngle += 360
    }

    while (labelCenterX < measuredWidth) {
      val labelString = labelAngle.toString()
      // The text is centred on the width of the number alone, so the appended degree sign extends
      // to the right.
      val labelLeft = labelCenterX - textPaint.measureText(labelString) / 2f
      canvas.drawText("$labelString°", labelLeft, labelBaseline, textPaint)

      labelCenterX += 15 * tickSpacing
      labelAngle += 15
      if (labelAngle >= 360) labelAngle -= 360
    }
  }

  /**
   * ACTION_DOWN stops any running fling so the finger takes over. ACTION_MOVE converts the
   * horizontal movement since the previous event into degrees.
   */
  override fun onTouch(v: View, event: MotionEvent): Boolean {
    var consumed = gestureDetector.onTouchEvent(event)

    if (event.action == MotionEvent.ACTION_DOWN) {
      cancelFling()

      touchLastX = event.x

      consumed = true
    } else if (event.action == MotionEvent.ACTION_MOVE) {
      val dx = event.x - touchLastX
      // The sign is negated so dragging right lowers the angle: with 16px spacing, a 32px move
      // right subtracts 2 degrees.
      val angleChange = dx / tickSpacing * -1

      var newValue = angle + angleChange

      // A single wrap brings the result into [0, 360), so the setter's range check passes for any
      // move shorter than a full turn.
      if (newValue < 0) {
        newValue += 360f
      } else if (newValue >= 360) {
        newValue -= 360f
      }

      angle = newValue

      touchLastX = event.x

      consumed = true
    }

    return consumed
  }

  fun cancelFling() {
    flingAnimation?.cancel()
    flingAnimation = null
  }

  private inner class FlingGestureListener : GestureDetector.SimpleOnGestureListener() {

    /**
     * Returning true makes the detector report the down event as handled.
     */
    override fun onDown(e: MotionEvent): Boolean {
      return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
      var consumed = false

      if (e2.action == MotionEvent.ACTION_UP && velocityX != 0f) {
        cancelFling()

        // This converts the pixel velocity into degrees per second, using the same sign convention
        // as dragging.
        val angleVelocity = -(velocityX / tickSpacing)

        flingAnimation = FlingAnimation(this@AngleSelectionView, AngleProperty("angle"))

        flingAnimation!!.setStartVelocity(angleVelocity)
          .setFriction(0.4f)

        // The bounds limit one fling to at most a full turn from the current angle, in the
        // direction of motion.
        if (angleVelocity > 0) {
          flingAnimation!!.setMinValue(angle).setMaxValue(angle + 360)
        } else if (angleVelocity < 0) {
          flingAnimation!!.setMinValue(angle - 360).setMaxValue(angle)
        }

        flingAnimation!!.start()

        consumed = true
      }

      return consumed
    }

    /**
     * Animated values can run up to 360 past the start angle. setValue folds them back by one turn
     * before assigning, and getValue reads the view's current angle.
     */
    private inner class AngleProperty(name: String) : FloatPropertyCompat<AngleSelectionView>(name) {

      override fun setValue(target: AngleSelectionView?, value: Float) {
        var angle = value

        if (angle > 360) angle -= 360 else if (angle < 0) angle += 360

        this@AngleSelectionView.angle = angle
      }

      override fun getValue(target: AngleSelectionView?): Float = angle
    }
  }
}
