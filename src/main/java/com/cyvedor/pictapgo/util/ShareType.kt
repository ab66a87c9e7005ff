/*
 * Share targets; AnalyticsTracker appends each one's label to the Share event name.
 */
package com.cyvedor.pictapgo.util

enum class ShareType {
    INSTAGRAM,
    FACEBOOK,
    TWITTER,
    GALLERY,
    EMAIL,
    MMS,
    OPEN_IN
}
