/*
 * Builds one shared PhotoEditor and creates each of the three domain objects around it on first
 * access, so all of them wrap that same editor instance.
 */
package com.cyvedor.pictapgo.crop

class DomainProvider {
    val editDomain = PhotoEditor()

    /**
     * NONE mode skips locking, so first access must come from a single thread.
     */
    private val homeLazy = lazy(LazyThreadSafetyMode.NONE) { EditActions(editDomain) }
    private val cropLazy = lazy(LazyThreadSafetyMode.NONE) { CropPresenter(editDomain) }
    private val shareLazy = lazy(LazyThreadSafetyMode.NONE) { FinalImageStore(editDomain) }

    val homeDomain: EditActions by homeLazy
    val cropDomain: CropPresenter by cropLazy
    val shareDomain: FinalImageStore by shareLazy
}
