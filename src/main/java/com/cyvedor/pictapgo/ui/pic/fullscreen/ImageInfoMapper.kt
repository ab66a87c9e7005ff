/*
 * Builds the display text for one image file and returns it with the position it was made for. The
 * size text comes from a bounds-only decode, and the date text from the file's creation time.
 */
package com.cyvedor.pictapgo.ui.pic.fullscreen

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.getCreationTime
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

internal class ImageInfoMapper(private val position: Int) {
  fun createInfo(uri: Uri): Triple<Int, String, String> {
    val file = File(uri.path)

    // only the bounds are decoded, to read the image dimensions
    val imageOptions = BitmapFactory.Options().apply {
      inJustDecodeBounds = true
    }
    // With inJustDecodeBounds set, decodeFile returns no bitmap, so recycle is skipped and only
    // outWidth and outHeight are filled in; a 4000×3000 photo yields 4000 and 3000 for the size
    // string.
    BitmapFactory.decodeFile(File(uri.path).absolutePath, imageOptions)?.recycle()
    val width = imageOptions.outWidth
    val height = imageOptions.outHeight

    // The application instance serves as the Context, so this needs no screen context and can run
    // on any thread.
    val context: Context = PicTapGoApp.instance
    val sizeText = context.getString(R.string.width_x_height, width, height)

    val created = file.getCreationTime()

    // A creation time of 0 means "unknown"; otherwise the date and time are formatted in the
    // default locale's short styles.
    val dateText = if (created == 0L) {
      context.getString(R.string.date_created_unknown)
    } else {
      val date = Date(created)
      context.getString(R.string.date_created,
          SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(date),
          SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date))
    }

    return Triple(position, sizeText, dateText)
  }
}
