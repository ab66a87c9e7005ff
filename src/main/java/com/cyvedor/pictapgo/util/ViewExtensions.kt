/*
 * Adds View shortcuts for reading colors and strings through the view's context. Others switch
 * visibility between VISIBLE and GONE, one view or many at once. The keyboard helpers show or hide
 * the soft keyboard through InputMethodManager. Because hiding uses GONE rather than INVISIBLE, a
 * hidden view also gives up its layout space.
 */
package com.cyvedor.pictapgo.util

import android.content.Context.INPUT_METHOD_SERVICE
import android.support.annotation.ColorRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.InputMethodManager

fun View.getContextColor(@ColorRes id: Int) = ContextCompat.getColor(context, id)
fun View.getContextColorStateList(@ColorRes id: Int) = ContextCompat.getColorStateList(context, id)
fun View.getContextString(@StringRes resId: Int): String = context.getString(resId)
fun View.hide() {
	visibility = GONE
}
/** Hides the keyboard from view using the InputMethodManager. */
fun View.hideKeyboard() {
	val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
	// The keyboard is found through this view's window token, so the view must belong to the
	// window that owns the keyboard.
	imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Shows the keyboard.
 */
fun View.showKeyboard() {
	val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
	// SHOW_IMPLICIT marks the request as not directly made by the user.
	imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
fun View.show() {
	visibility = VISIBLE
}
fun showAll(vararg views: View) {
	for (view in views) {
		view.visibility = VISIBLE
	}
}
fun View.setVisible(visible: Boolean) {
	// false maps to GONE, matching hide and hideAll, so the view takes no layout space.
	visibility = when (visible) {
		true -> VISIBLE
		false -> GONE
	}
}
fun hideAll(vararg views: View) {
	for (view in views) {
		view.visibility = GONE
	}
}
