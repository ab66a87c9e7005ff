/*
 * Help pages the view can load. Each one maps to a bundled asset file.
 */
package com.cyvedor.pictapgo.ui.misc.help

sealed class HelpPage {
    object IndexPage : HelpPage()
    object BasicsPage : HelpPage()
}
