/*
 * Dismisses the dialog only if it is currently showing.
 */
package com.cyvedor.pictapgo.util

import android.app.Dialog

fun Dialog.dismissIfShowing() {
	if (isShowing) dismiss()
}
