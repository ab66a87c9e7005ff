/*
 * Serves an image-capture request from another app by resolving where the caller wants the picture
 * and later writing the bitmap passed to saveBitmap there. Without storage permission,
 * handleIntent subscribes to permission updates and runs again once a grant arrives. The target
 * comes from the output extra or else the first clip item; a request with neither is cancelled
 * through a dialog. Saving tries the content resolver, then a file path inside shared storage, and
 * otherwise returns a small inline bitmap.
 */
package com.cyvedor.pictapgo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.permission.StoragePermissionHandler
import com.cyvedor.pictapgo.util.BitmapScaler
import com.cyvedor.pictapgo.util.MediaFiles
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.util.OnboardingPrefs.OnboardingKey
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class TakePhotoActivity : BaseActivity() {
    /**
     * Set only by handleIntent; it stays null while permission is pending, which makes saveBitmap
     * cancel.
     */
    private var outputUri: Uri? = null

    /**
     * Starts disposed so the first missing-permission pass creates a subscription; a live
     * subscription is never replaced.
     */
    private var permissionSubscription = Disposables.disposed()

    /**
     * Ensures a grant re-runs handleIntent only once, even if the stream reports true again before
     * disposal.
     */
    private var waitingForPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onDestroy() {
        // A permission wait still pending must not handle the intent on a destroyed activity.
        if (permissionSubscription.isNotDisposed()) permissionSubscription.dispose()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        if (!StoragePermissionHandler.hasStoragePermission(this)) {
            // Handle the intent again once the permission is granted
            waitingForPermission = true
            if (permissionSubscription.isDisposed) {
                // accept ignores a false update, so the subscription keeps listening until a grant
                // arrives.
                permissionSubscription = StoragePermissionHandler.permissionUpdates().subscribe(object : Consumer<Boolean> {
                    override fun accept(enabled: Boolean?) {
                        if (enabled == true) {
                            if (waitingForPermission) {
                                waitingForPermission = false
                                handleIntent(intent)
                            }
                            // Disposal happens on the first true update whether or not a re-run
                            // was pending.
                            permissionSubscription.dispose()
                        }
                    }
                })
            }
            return
        }
        // Cleared first so a uri from an earlier pass cannot survive a request that carries none.
        outputUri = null
        if (intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
            (intent.extras?.get(MediaStore.EXTRA_OUTPUT) as? Uri)?.let { outputUri = it }
        }
        // Example: a caller that sets no output extra but shares one clip item gets that item's
        // uri as the target.
        if (outputUri == null && null != intent.clipData && intent.clipData.itemCount > 0) {
            outputUri = intent.clipData.getItemAt(0).uri
        }
        if (outputUri == null) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.bad_picture_request)
                    .setMessage(R.string.bad_picture_request_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog?.dismiss()
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }
                    })
                    .show()
            return
        }
        // Shown only while the onboarding flag is unset and the caller is one specific package;
        // callingPackage is null unless the activity was started for a result.
        if (!OnboardingPrefs.isOnboardingShown(OnboardingKey.KEY_ONBOARDING_GREAT_TASTE)
                && callingPackage == "com.example.photoapp") {
            AlertDialog.Builder(this)
                    .setTitle(R.string.great_taste_in_apps_title)
                    .setMessage(R.string.great_taste_in_apps_message)
                    .setView(R.layout.great_taste)
                    .setPositiveButton(R.string.thank_you, null)
                    .setOnDismissListener(GreatTasteDismissListener)
                    .show()
        }
    }

    fun saveBitmap(bitmap: Bitmap) {
        if (outputUri == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // Each of the two attempts yields null on failure, so a null stream after both sends
        // control to the inline-data branch below.
        val outputStream: OutputStream? = try {
            contentResolver.openOutputStream(outputUri!!)
        } catch (ignored: FileNotFoundException) {
            ignored.printStackTrace()
            null
        } ?: try {
            // Fall back to writing directly to the uri's path, kept inside shared storage so that
            // no caller can have this app write into its own private files.
            val outputFile = File(outputUri!!.path).canonicalFile
            if (!outputFile.startsWith(Environment.getExternalStorageDirectory().canonicalFile)) {
                throw SecurityException("Output outside shared storage: $outputFile")
            }
            outputFile.createNewFile()
            FileOutputStream(outputFile)
        } catch (ignored: Exception) {
            // Only I/O and security failures fall through to null; any other exception is
            // rethrown.
            if (ignored is IOException || ignored is SecurityException) {
                ignored.printStackTrace()
                null
            } else {
                throw ignored
            }
        }
        if (outputStream != null) {
            // A stream that opened but fails JPEG compression falls through to the error dialog at
            // the end.
            if (MediaFiles.compressToJpeg(bitmap, outputStream)) {
                setResult(Activity.RESULT_OK)
                finish()
                return
            }
        } else {
            // With no writable target, the picture is shrunk to a bounded pixel count and returned
            // in the result intent under data.
            val scaledBitmap = BitmapScaler.scaleToPixelCount(
                    bitmap, 51200)
            val intent = Intent("inline-data").putExtra("data", scaledBitmap)
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.error_saving_image)
                .setMessage(R.string.error_saving_image_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                })
                .show()
    }


    /**
     * Sets the onboarding flag on any dismissal, so the greeting dialog appears only once.
     */
    private object GreatTasteDismissListener: DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            OnboardingPrefs.setBoolean(OnboardingKey.KEY_ONBOARDING_GREAT_TASTE.name, true)
        }
    }
}
