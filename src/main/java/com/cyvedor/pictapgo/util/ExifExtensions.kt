package com.cyvedor.pictapgo.util

import android.support.media.ExifInterface

/**
 * Every tag name ExifInterface declares, read once from its TAG_ constants.
 */
private val exifTags: List<String> by lazy {
  ExifInterface::class.java.fields
      .filter { it.name.startsWith("TAG_") && it.type == String::class.java }
      .map { it.get(null) as String }
}

/**
 * Copies each tag the source has onto this file's EXIF data and writes it back to the file.
 */
fun ExifInterface.copyAttributes(source: ExifInterface) {
  for (tag in exifTags) {
    source.getAttribute(tag)?.let { setAttribute(tag, it) }
  }
  saveAttributes()
}
