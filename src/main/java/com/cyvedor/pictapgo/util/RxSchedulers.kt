package com.cyvedor.pictapgo.util

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Supplies the schedulers for main and io work. The default mode uses the Android main thread and
 * io. Trampoline and TEST use one scheduler for both.
 */
object RxSchedulers {

    private var mode: RxSchedulerMode = RxSchedulerMode.MainThreadOption

    fun mainThreadScheduler(): Scheduler = when (mode) {
        is RxSchedulerMode.MainThreadOption -> AndroidSchedulers.mainThread()
        is RxSchedulerMode.TrampolineOption -> Schedulers.trampoline()
        is RxSchedulerMode.TEST -> (mode as RxSchedulerMode.TEST).scheduler
    }

    fun ioScheduler(): Scheduler = when (mode) {
        is RxSchedulerMode.MainThreadOption -> Schedulers.io()
        is RxSchedulerMode.TrampolineOption -> Schedulers.trampoline()
        is RxSchedulerMode.TEST -> (mode as RxSchedulerMode.TEST).scheduler
    }
}
