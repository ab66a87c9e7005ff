/*
 * Writes app output to shared external storage. JPEG pictures go to a PicTapGo folder under
 * Pictures and are registered with the MediaStore so galleries list them. Text files go to
 * Downloads. Picture names come from a timestamp with one-second resolution, so two saves in the
 * same second reuse one name: createNewFile leaves the existing file alone and the stream then
 * overwrites it. All MediaStore access goes through the application instance's content resolver.
 */
package com.cyvedor.pictapgo.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import com.cyvedor.pictapgo.PicTapGoApp
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MediaFiles {
  /**
   * The file is created, fully written and closed by use before its path is handed to the
   * MediaStore.
   */
  fun saveBitmapAsJpeg(image: Bitmap): File {
    val file = createPictureFile()
    FileOutputStream(file).use { fout -> compressToJpeg(image, fout) }
    addImageToGallery(file.absolutePath)
    return file
  }

  /**
   * Returns null when the Downloads directory is unavailable or the write fails.
   */
  fun saveStringToDownloads(string: String, fileName: String): File? {
    val file = createDownloadsFile(fileName)
    return if (file != null) {
      writeStringToFile(string, file)
    } else {
      null
    }
  }

  fun addImageToGallery(filePath: String) {
    val dateTaken = System.currentTimeMillis()
    val values = ContentValues()
    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken)
    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
    // Indexes the image by absolute path in the DATA column; removeFromMediaStore deletes by
    // matching that same column.
    values.put(MediaStore.MediaColumns.DATA, filePath)
    PicTapGoApp.instance.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
  }

  fun createDownloadsFile(fileName: String): File? {
    @Suppress("DEPRECATION")
    val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    return if (downloadsDirectory != null) {
      // The result of mkdirs is ignored; createNewFile throws IOException if the directory still
      // does not exist.
      downloadsDirectory.mkdirs()
      File(downloadsDirectory, fileName).apply { createNewFile() }
    } else {
      null
    }
  }

  fun createPictureFile(): File {
    // Locale.US keeps the digits ASCII whatever the device locale; for example, a save at 14:05:09
    // gets a name ending in _140509.jpg.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicTapGo/")
    directory.mkdirs()
    val create = File(directory, "$timeStamp.jpg")
    create.createNewFile()

    return create
  }

  /**
   * The timestamp becomes the prefix and the extension the suffix; File.createTempFile inserts a
   * random part and uses the system temp directory.
   */
  fun createTempFile(extension: String): File = File.createTempFile(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()), extension)
  fun createTempJpegFile() = createTempFile(".jpg")

  fun compressToJpeg(image: Bitmap, outputStream: OutputStream): Boolean {
    // Quality 100 gives the least-compressed JPEG; the Boolean is the success flag returned by
    // compress.
    return image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
  }

  fun removeFromMediaStore(filePath: String) {
    PicTapGoApp.instance.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", arrayOf(filePath))
  }

  /**
   * Returns the file on success, or null after printing the stack trace; in both cases finally
   * closes the streams quietly.
   */
  fun writeStringToFile(string: String, file: File): File? {
    var fout: FileOutputStream? = null
    var writer: OutputStreamWriter? = null
    return try {
      fout = FileOutputStream(file)
      writer = OutputStreamWriter(FileOutputStream(file))
      writer.write(string)
      file
    } catch (e: Exception) {
      e.printStackTrace()
      null
    } finally {
      writer?.closeQuietly()
      fout?.closeQuietly()
    }
  }
}
