/*
 * Supplies the main-thread and IO schedulers according to a private mode. The mode defaults to the
 * Android main thread and the RxJava IO pool, and the other options replace both with trampoline
 * or with one test scheduler.
 */
package com.cyvedor.pictapgo.util

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxSchedulers {

    private var mode: SchedulerOption = SchedulerOption.MainThreadOption

    fun mainThreadScheduler(): Scheduler = when (mode) {
        is SchedulerOption.MainThreadOption -> AndroidSchedulers.mainThread()
        is SchedulerOption.TrampolineOption -> Schedulers.trampoline()
        is SchedulerOption.TestSchedulerOption -> (mode as SchedulerOption.TestSchedulerOption).testScheduler!!
    }

    fun ioScheduler(): Scheduler = when (mode) {
        is SchedulerOption.MainThreadOption -> Schedulers.io()
        is SchedulerOption.TrampolineOption -> Schedulers.trampoline()
        is SchedulerOption.TestSchedulerOption -> (mode as SchedulerOption.TestSchedulerOption).testScheduler!!
    }
}
