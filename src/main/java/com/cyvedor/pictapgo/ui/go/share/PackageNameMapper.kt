/*
 * Turns a social share event into the package name of the app that should receive the image,
 * logging the matching share type before returning it. ShareController runs SocialEventFilter
 * first, so only these three events arrive here; any other event throws IllegalArgumentException.
 */
package com.cyvedor.pictapgo.ui.go.share

import com.cyvedor.pictapgo.ui.go.share.ShareEvent.FacebookEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.InstagramEvent
import com.cyvedor.pictapgo.ui.go.share.ShareEvent.TwitterEvent
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.ShareType
import io.reactivex.functions.Function

internal object PackageNameMapper : Function<ShareEvent, String> {
    override fun apply(event: ShareEvent): String {
        return when (event) {
            InstagramEvent -> {
                AnalyticsTracker.trackEvent(Action.Share(ShareType.INSTAGRAM))
                "com.instagram.android"
            }
            FacebookEvent -> {
                AnalyticsTracker.trackEvent(Action.Share(ShareType.FACEBOOK))
                "com.facebook.katana"
            }
            TwitterEvent -> {
                AnalyticsTracker.trackEvent(Action.Share(ShareType.TWITTER))
                "com.twitter.android"
            }
            else -> throw IllegalArgumentException("Unhandled event")
        }
    }
}
