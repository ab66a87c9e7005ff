package com.cyvedor.pictapgo.ui

import com.cyvedor.pictapgo.util.OnboardingPrefs
import org.a.a.g

internal object StorageSpaceFilter : g {
    /**
     * True only when the first argument is at least the third, the second is at least the fourth,
     * and completedEdits is 4 or more.
     */
    override fun a(availableBytes: Long, totalBytes: Long, delay: Int, bytesFree: Long): Boolean {
        return availableBytes >= delay && totalBytes >= bytesFree &&
                OnboardingPrefs.getCompletedEdits() > 3
    }
}
