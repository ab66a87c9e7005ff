/*
 * Render state for the about screen. Loaded carries the fully formatted text.
 */
package com.cyvedor.pictapgo.ui.misc.about

sealed class AboutState {
    data class Loaded(val aboutText: String) : AboutState()
}
