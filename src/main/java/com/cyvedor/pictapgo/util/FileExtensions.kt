/*
 * File helpers: a recursive delete that returns false instead of throwing, and a creation time in
 * epoch milliseconds.
 */
package com.cyvedor.pictapgo.util

import android.os.Build
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

fun File.deleteQuietly() = try {
  deleteRecursively()
} catch (ex: Exception) {
  false
}

/**
 * Before API 26 (O) the java.nio attributes API is unavailable, so the last-modified time is
 * returned instead.
 */
fun File.getCreationTime() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
  Files.readAttributes(toPath(), BasicFileAttributes::class.java).creationTime().toMillis()
} else {
  lastModified()
}
