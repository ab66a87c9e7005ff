/*
 * Lets every share result through except Idle, which ShareController handles in its own
 * subscription.
 */
package com.cyvedor.pictapgo.ui.go.share

import com.cyvedor.pictapgo.crop.ShareState as ShareResult
import io.reactivex.functions.Predicate

internal object ResultFilter : Predicate<ShareResult> {
    override fun test(result: ShareResult): Boolean {
        return result != ShareResult.Idle
    }
}
