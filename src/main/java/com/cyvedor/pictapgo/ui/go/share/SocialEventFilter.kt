/*
 * Accepts only the three social events that PackageNameMapper handles, so in ShareController that
 * mapper's else branch is never reached.
 */
package com.cyvedor.pictapgo.ui.go.share

import com.cyvedor.pictapgo.ui.go.share.ShareEvent.FacebookEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.InstagramEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.TwitterEvent
import io.reactivex.functions.Predicate

internal object SocialEventFilter : Predicate<ShareEvent> {
    override fun test(event: ShareEvent): Boolean {
        return event == InstagramEvent || event == FacebookEvent || event == TwitterEvent
    }
}
