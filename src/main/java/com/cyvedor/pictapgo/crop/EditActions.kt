/*
 * Merges pushed permission states with storage and camera permission results into one stream,
 * seeded with Granted. It runs that stream through the transformer built from the editor and
 * shares the resulting edit results.
 */
package com.cyvedor.pictapgo.crop

import com.cyvedor.pictapgo.permission.CameraHandler
import com.cyvedor.pictapgo.permission.StoragePermissionHandler
import com.cyvedor.pictapgo.util.RxSchedulers
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class EditActions(editDomain: PhotoEditor) {

    /**
     * A PublishRelay delivers only to current subscribers, so values pushed before subscription
     * are lost.
     */
    val actionRelay: PublishRelay<PermissionState> = PublishRelay.create<PermissionState>()
    /**
     * Storage results become StoragePermissionRequired with their flag. Camera results pass only
     * when false, so a granted camera emits nothing here.
     */
    private val mergedActions: Observable<PermissionState> = Observable.merge(
            actionRelay,
            StoragePermissionHandler.permissionResults.map { PermissionState.StoragePermissionRequired(it) },
            CameraHandler.permissionResults.filter { !it }.map { PermissionState.CameraPermissionBlocked }
    )

    // Shared stream that replays the latest result to new subscribers.
    val actionResult: Observable<EditResult> = mergedActions
            .startWith(PermissionState.Granted)
            .compose(createTransformer(editDomain))
            .subscribeOn(RxSchedulers.ioScheduler())
            .observeOn(RxSchedulers.mainThreadScheduler())
            .replay(1)
            .refCount()
}
