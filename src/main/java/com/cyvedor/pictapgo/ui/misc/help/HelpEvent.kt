/*
 * Events from the help view. ContactSupport comes from the page script bridge.
 */
package com.cyvedor.pictapgo.ui.misc.help

sealed class HelpEvent {
    object ContactSupport : HelpEvent()
}
