/*
 * Every tap the share screen can emit is a singleton, so ShareController routes events with ofType
 * and equality checks.
 */
package com.cyvedor.pictapgo.ui.go.share

sealed class ShareEvent {
    object BackEvent : ShareEvent()
    object HomeEvent : ShareEvent()
    object SaveRecipeEvent : ShareEvent()
    object InstagramEvent : ShareEvent()
    object GallerySaveEvent : ShareEvent()
    object FacebookEvent : ShareEvent()
    object TwitterEvent : ShareEvent()
    object EmailEvent : ShareEvent()
    object SmsEvent : ShareEvent()
    object OpenInEvent : ShareEvent()
    object CameraEvent: ShareEvent()
}
