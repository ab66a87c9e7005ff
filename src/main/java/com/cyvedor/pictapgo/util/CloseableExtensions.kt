/*
 * Closes a resource and ignores any Exception thrown by close.
 */
package com.cyvedor.pictapgo.util

import java.io.Closeable

fun Closeable.closeQuietly() {
	try {
		close()
	} catch (e: Exception) {
	}
}
