/*
 * A closed set of scheduler choices: trampoline, main thread, or a test scheduler that may be
 * null.
 */
package com.cyvedor.pictapgo.util

import io.reactivex.schedulers.TestScheduler

internal sealed class SchedulerOption {
  object TrampolineOption : SchedulerOption()
  object MainThreadOption : SchedulerOption()
  data class TestSchedulerOption(val testScheduler: TestScheduler? = null) : SchedulerOption() {
    /**
     * Overrides the data-class default so the value prints as TEST(...).
     */
    override fun toString() = "TEST(testScheduler=$testScheduler)"
  }
}
