/*
 * Choices reported by UnlicensedButtonClick, each labelled through
 * AnalyticsTracker.errorActionName.
 */
package com.cyvedor.pictapgo.util

enum class ErrorAction {
    UNINSTALL,
    GO_TO_PLAY_STORE,
    CLOSE_APP,
    RETRY
}
