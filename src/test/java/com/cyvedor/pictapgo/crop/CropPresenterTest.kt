/*
 * Robolectric tests of the crop domain. Each test loads a gray photo of a chosen size into the
 * editor, waits for the processed image, then waits for the domain's first crop state. It then
 * pushes crop actions and checks the state or crop box that follows. Every state the domain emits
 * is appended to `states`, so `send` reads its answer as the last entry once the looper is idle.
 */
package com.cyvedor.pictapgo.crop

import android.graphics.Color
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.Screens
import com.cyvedor.pictapgo.start.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CropPresenterTest {
    /**
     * A getter, so each use reads the crop domain anew through the app's domain provider rather
     * than holding one captured instance.
     */
    private val presenter get() = PicTapGoApp.instance.domainProvider.cropDomain
    private val states = ArrayList<CropState>()

    /** The crop domain over an editor holding a photo of that size. */
    private fun start(width: Int, height: Int) {
        val editor = Screens.editor
        val photo = AppDriver.writePhoto(File(PicTapGoApp.instance.cacheDir, "photo.jpg"), width, height, Color.GRAY)
        // Subscribed before the image is sent so the processed state cannot be emitted unseen.
        val loaded = editor.viewStates.filter { it is ProcessState.ImageProcessed }.test()
        // The editor takes its actions once its io thread has subscribed (soon after the app starts).
        AppDriver.idleUntil { editor.actions.hasObservers() }
        editor.actions.accept(EditEvent.NewImage(photo.absolutePath))
        AppDriver.idleUntil { loaded.valueCount() > 0 }
        // Subscribing only after the load means the first crop state recorded already reflects the
        // photo's size.
        presenter.state.subscribe { states.add(it) }
        AppDriver.idleUntil { states.lastOrNull() is CropState.CropMode }
    }

    private fun send(action: CropAction): CropState {
        presenter.actions.accept(action)
        AppDriver.idle()
        // Throws if nothing was ever emitted; `start` ensures at least one CropMode entry before
        // any send.
        return states.last()
    }

    /**
     * Casts, so a test fails with ClassCastException if the last state is not RotateMode.
     */
    private fun rotation(state: CropState) = (state as CropState.RotateMode).rotation

    /**
     * Rounds both sides so float results compare as whole pixels, for example 199.6 becomes 200.
     */
    private fun size() = presenter.cropBox.rotationSafeWidthHeight.let { (w, h) -> Math.round(w) to Math.round(h) }

    private fun aspect(state: CropState) = (state as CropState.CropMode).aspect

    @Test
    fun rotationStepGoesToTheNextQuarterSkippingOneUnderFiveDegreesAway() {
        start(400, 200)
        send(CropAction.ChangeRotation(85f))
        // 85° is exactly five degrees short of 90°, which is not under five, so the step lands on
        // 90°.
        assertEquals(90f, rotation(send(CropAction.ChangeRotationStep(true))))
        send(CropAction.ChangeRotation(88f))
        // 88° is two degrees short of 90°, so that quarter is skipped and the step reaches 180°.
        assertEquals(180f, rotation(send(CropAction.ChangeRotationStep(true))))
        send(CropAction.ChangeRotation(93f))
        // Stepping back from 93° skips 90° (three degrees away) and lands on 0°; the next back
        // step wraps to 270°.
        assertEquals(0f, rotation(send(CropAction.ChangeRotationStep(false))))
        assertEquals(270f, rotation(send(CropAction.ChangeRotationStep(false))))
        send(CropAction.ChangeRotation(350f))
        // Forward from 350° the next quarter is ten degrees away and is reported as 0° rather than
        // 360°.
        assertEquals(0f, rotation(send(CropAction.ChangeRotationStep(true))))
    }

    @Test
    fun aWholeImageBoxTurnedAQuarterAndBackCoversTheWholeImageAgain() {
        start(400, 200)
        send(CropAction.ChangeRotationStep(false))
        // Turned upright, the 2:1 box keeps its shape at the largest size the image holds.
        assertEquals(200 to 100, size())
        send(CropAction.ChangeRotationStep(true))
        // Turning back restores the full 400 by 200 box.
        assertEquals(400 to 200, size())
    }

    @Test
    fun aspectIsKeptBetweenHalfAndTwo() {
        start(600, 200)
        // A 600 by 200 image is 3:1, yet the starting aspect is reported as 2, the upper bound.
        assertEquals(2f, aspect(states.last()))
        // A requested 0.25 is raised to the lower bound 0.5.
        assertEquals(0.5f, aspect(send(CropAction.ChangeAspect(0.25f))))
    }
}
