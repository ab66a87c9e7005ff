/*
 * Imports content that arrives through SEND or VIEW intents, both when the activity is created and
 * when a new intent arrives. Image content is decoded off the main thread and rewritten as a
 * temporary JPEG with its EXIF attributes copied. Its path is then sent to the edit domain, and
 * the router's back stack becomes home with edit on top. Any other content is first tried as a zip
 * of recipe files and then, after the stream is rewound or reopened, as a single recipe. Without
 * storage permission, the intent waits for a permission update that reports it enabled. Each
 * import shows a non-cancelable progress dialog, which the result callback dismisses before a
 * snackbar reports the outcome.
 */
package com.cyvedor.pictapgo.ui

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.media.ExifInterface
import android.support.v7.app.AlertDialog
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.EditEvent
import com.cyvedor.pictapgo.permission.StoragePermissionHandler
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.ui.tap.edit.EditController
import com.cyvedor.pictapgo.util.MediaFiles
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.util.closeQuietly
import com.cyvedor.pictapgo.util.copyAttributes
import com.cyvedor.pictapgo.util.deleteQuietly
import com.cyvedor.pictapgo.util.dismissIfShowing
import com.cyvedor.pictapgo.util.isNotDisposed
import com.cyvedor.pictapgo.recipe.RecipeRepository
import com.cyvedor.pictapgo.util.withChangeHandler
import io.reactivex.Observable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.a.a.a_2

class MainActivity : BaseActivity() {

    /**
     * Each import sets this, and the dialog's own dismiss listener sets it back to null, so null
     * means no dialog is showing.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Marks an intent as waiting for storage permission; the permission callback clears it before
     * retrying, so the intent is handled once.
     */
    private var awaitingPermission: Boolean = false
    /**
     * Starts disposed so that the first permission wait subscribes; while that wait is live, later
     * intents add no second listener.
     */
    private var importSubscription: Disposable = Disposables.disposed()
    /**
     * Holds the running import pipelines so that onDestroy can stop their result callbacks.
     */
    private val imports = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        a_2.a(RatingPromptCondition)
        a_2.a(this)
        handleIntent(intent)
    }

    override fun onDestroy() {
        if (importSubscription.isNotDisposed()) importSubscription.dispose()
        // A running import must not act on this destroyed activity; the next one imports again.
        imports.dispose()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismissIfShowing()
    }

    private fun handleIntent(intent: Intent) {
        // With no router the intent is dropped, recipe files included.
        val router = router ?: return
        val type = intent.type
        // Only SEND and VIEW intents that carry a MIME type are imported; a launcher intent
        // returns here.
        if (type == null || (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_VIEW)) return
        if (!StoragePermissionHandler.hasStoragePermission(this)) {
            awaitingPermission = true
            if (importSubscription.isDisposed) {
                importSubscription = StoragePermissionHandler.permissionUpdates()
                        .subscribe { enabled ->
                            if (enabled) {
                                // The flag stops a repeated enabled update from importing the same
                                // intent twice, and disposing then ignores any later updates.
                                if (awaitingPermission) {
                                    awaitingPermission = false
                                    handleIntent(intent)
                                }
                                importSubscription.dispose()
                            }
                        }
            }
            return
        }
        // A type such as "image/jpeg" goes to importImage; any other type, for example
        // "application/zip", is treated as a recipe file.
        if (type.startsWith("image")) importImage(intent, router)
        else importFile(intent)
    }

    private fun importFile(intent: Intent) {
        progressDialog = AlertDialog.Builder(this)
                .setTitle(R.string.importing_file)
                .setMessage(R.string.importing_file_message)
                .setOnDismissListener { progressDialog = null }
                .setCancelable(false)
                .create()
        progressDialog!!.show()
        // The data URI comes first, then the first clip item, which SEND intents use.
        val uri = intent.data ?: intent.clipData?.getItemAt(0)?.uri
        if (uri == null) {
            dismissProgressDialog()
            val snackbar = Snackbar.make(container, R.string.error_importing_file, Snackbar.LENGTH_LONG)
            snackbar.show()
            return
        }
        // Parsing runs on the io scheduler, and the result comes back to the main thread, where
        // the dialog and snackbar are touched.
        imports += Observable.just(uri)
                .subscribeOn(RxSchedulers.ioScheduler())
                .map { parseImport(it) }
                .observeOn(RxSchedulers.mainThreadScheduler())
                .subscribe { (success, importType) ->
                    dismissProgressDialog()
                    if (success) {
                        // parseImport pairs success only with RECIPE or RECIPE_PACK, so a success
                        // with UNKNOWN reaches the throwing branch.
                        val message = when (importType) {
                            ImportType.UNKNOWN -> {
                                throw IllegalArgumentException("Unhandled import success type")
                            }
                            ImportType.RECIPE -> {
                                R.string.imported_recipe
                            }
                            ImportType.RECIPE_PACK -> {
                                R.string.imported_recipe_pack
                            }
                        }
                        val snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG)
                        snackbar.show()
                    } else {
                        // parseImport reports a failure as RECIPE_PACK when the extracted files
                        // held no readable recipe, and as UNKNOWN otherwise.
                        val message = when (importType) {
                            ImportType.UNKNOWN -> {
                                R.string.unsupported_file
                            }
                            ImportType.RECIPE -> {
                                R.string.error_importing_recipe
                            }
                            ImportType.RECIPE_PACK -> {
                                R.string.error_importing_recipe_pack
                            }
                        }
                        val snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG)
                        snackbar.show()
                    }
                }
    }

    /**
     * Runs on the io thread and returns whether any recipe was saved, together with the kind of
     * import it recognized.
     */
    private fun parseImport(uri: Uri): Pair<Boolean, ImportType> {
        var input: InputStream? = null
        try {
            input = contentResolver.openInputStream(uri)

            // A mark with an unlimited read limit lets the stream be rewound after the zip attempt
            // has consumed it.
            if (input.markSupported()) input.mark(Int.MAX_VALUE)

            // A zip failure is logged and treated as no pack, so control falls through to the
            // single-recipe path.
            val files = try {tryExtractRecipePacks(input)}
            catch (e: Exception) {e.printStackTrace();null}
            if (files != null && files.isNotEmpty()) {
                // A pack counts as imported if any one entry parses; for example, two readable
                // entries out of three still report success.
                var success = false
                for (file in files) {
                    var fileInput: FileInputStream? = null
                    try {
                        fileInput = FileInputStream(file)
                        val recipe = RecipeRepository.readRecipe(fileInput)
                        if (recipe != null) {
                            // Saving is posted to the main thread, while parsing stays on the io
                            // thread.
                            runOnUiThread {
                                PicTapGoApp.instance.recipeStore.saveRecipe(recipe, recipe.recipeName)
                            }
                            success = true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        fileInput?.closeQuietly()
                    }
                    // Each temp file is deleted once it has been read, whether or not it parsed.
                    file.deleteQuietly()
                }
                return Pair(success, ImportType.RECIPE_PACK)
            }

            // The stream goes back to its mark when it can; otherwise the partly read stream is
            // closed and reopened from the same URI.
            if (input.markSupported()) input.reset()
            else {
                input.closeQuietly()
                input = contentResolver.openInputStream(uri)
            }

            // Content that is not a readable recipe gives failure with UNKNOWN.
            val recipe = RecipeRepository.readRecipe(input) ?: return Pair(false, ImportType.UNKNOWN)
            runOnUiThread {
                PicTapGoApp.instance.recipeStore.saveRecipe(recipe, recipe.recipeName)
            }
            return Pair(true, ImportType.RECIPE)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, ImportType.UNKNOWN)
        } finally {
            input?.closeQuietly()
        }
    }

    /**
     * Copies each zip entry, in archive order, into its own temp file ending in ".ptgr". If a copy
     * fails, the exception propagates once the files made so far are deleted. Input with no
     * entries gives an empty list, which parseImport treats as not a pack.
     */
    private fun tryExtractRecipePacks(input: InputStream?): List<File> {
        val files = ArrayList<File>()
        var zis: ZipInputStream? = null
        try {
            // Closing the zip reader leaves the source open, so parseImport can still rewind it.
            zis = ZipInputStream(object : FilterInputStream(input) { override fun close() {} })
            val buffer = ByteArray(1024 * 2)
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                var file: File? = null
                var output: FileOutputStream? = null
                try {
                    file = MediaFiles.createTempFile(".ptgr")
                    output = FileOutputStream(file)
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each file holds exactly one entry.
                    var count = zis.read(buffer)
                    while (count != -1) {
                        output.write(buffer, 0, count)
                        count = zis.read(buffer)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    output?.closeQuietly()
                }
                // A file whose copy failed partway is kept if it exists; recipe parsing later
                // decides whether it can be used.
                if (file != null && file.exists()) files += file
                entry = zis.nextEntry
            }
        } catch (e: Exception) {
            // A failure past the first entries leaves no extracted temp files behind.
            files.forEach { it.deleteQuietly() }
            throw e
        } finally {
            // Thanks to the no-op close override, this closes only the zip reader.
            zis?.closeQuietly()
        }
        return files
    }

    private fun importImage(intent: Intent, router: Router) {
        progressDialog = AlertDialog.Builder(this)
                .setTitle(R.string.importing_image)
                .setMessage(R.string.importing_image_message)
                .setOnDismissListener { progressDialog = null }
                .setCancelable(false)
                .create()
        progressDialog!!.show()
        var uri: Uri? = null
        // Same order as for files: the data URI, then the first clip item when the clip data holds
        // at least one.
        if (intent.data != null) uri = intent.data
        else if (intent.clipData != null) {
            val clipData = intent.clipData
            if (clipData != null && clipData.itemCount > 0) {
                val item: ClipData.Item = clipData.getItemAt(0)
                uri = item.uri
            }
        }
        if (uri == null) {
            dismissProgressDialog()
            val snackbar = Snackbar.make(container, R.string.error_importing_image, Snackbar.LENGTH_LONG)
            snackbar.show()
            return
        }
        imports += Observable.just(uri)
                .subscribeOn(RxSchedulers.ioScheduler())
                .map { importImageFile(it) }
                .observeOn(RxSchedulers.mainThreadScheduler())
                .subscribe { (success, path) ->
                    dismissProgressDialog()
                    if (success) {
                        // The image path is published to the edit domain, and then the back stack
                        // is replaced with home under edit, so going back from editing lands on
                        // home.
                        PicTapGoApp.instance.domainProvider.editDomain.actions.accept(EditEvent.NewImage(path))
                        val transactions = arrayOf(RouterTransaction.with(HomeController()), RouterTransaction.with(EditController()).withChangeHandler(HorizontalChangeHandler()))
                        router.setBackstack(transactions.toList(), HorizontalChangeHandler())
                    } else {
                        val snackbar = Snackbar.make(container, R.string.error_importing_image, Snackbar.LENGTH_LONG)
                        snackbar.show()
                    }
                }
    }

    /**
     * Returns (false, "") when decoding fails, and otherwise (true, absolute path of the new temp
     * JPEG).
     */
    private fun importImageFile(uri: Uri): Pair<Boolean, String> {
        var bitmapInputStream: InputStream? = null
        val bitmap: Bitmap = try {
            bitmapInputStream = contentResolver.openInputStream(uri)
            // When decodeStream returns null, for example for data that is not an image, the
            // method fails before any file is created.
            BitmapFactory.decodeStream(bitmapInputStream) ?: return Pair(false, "")
        } catch (e: Exception) {
            // Only these four exception types become a failed import; any other is rethrown and
            // reaches the Rx chain.
            when (e) {
                is IllegalArgumentException, is IllegalStateException,
                is FileNotFoundException, is SecurityException -> {
                    e.printStackTrace()
                    return Pair(false, "")
                }
                else -> throw e
            }
        } finally {
            bitmapInputStream?.closeQuietly()
        }
        val outputFile = MediaFiles.createTempJpegFile()
        // The bitmap is re-encoded at JPEG quality 100.
        outputFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        var exifInputStream: InputStream? = null
        try {
            // The URI is opened a second time because decoding used up and closed the first
            // stream; a failure to copy EXIF is only logged, and the import still succeeds.
            exifInputStream = contentResolver.openInputStream(uri)
            val sourceExif = ExifInterface(exifInputStream)
            ExifInterface(outputFile.absolutePath).copyAttributes(sourceExif)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            exifInputStream?.closeQuietly()
        }
        return Pair(true, outputFile.absolutePath)
    }

    enum class ImportType {
        RECIPE, RECIPE_PACK, UNKNOWN
    }
}
