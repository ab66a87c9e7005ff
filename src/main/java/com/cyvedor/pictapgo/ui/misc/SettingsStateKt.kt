package com.cyvedor.pictapgo.ui.misc

/**
 * Gives the class simple name, for example "HelpScreen", used as the child router tag.
 */
fun SettingsState.stateName(): String = this.javaClass.simpleName
