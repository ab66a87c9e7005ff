/*
 * Channels reported with UnlockFilter; AnalyticsTracker sends each one's label as "which".
 */
package com.cyvedor.pictapgo.util

enum class SocialChannel {
    FACEBOOK,
    INSTAGRAM,
    MAILING_LIST,
    TWITTER
}
