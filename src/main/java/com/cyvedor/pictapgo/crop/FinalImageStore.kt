/*
 * Renders the edited photo at full size, holds it in a native bitmap holder, and turns
 * share-screen commands into share states. Commands pushed into actions run through a scan on the
 * I/O scheduler, starting with one render. States arrive on the main thread, and the latest one is
 * replayed to new subscribers while any remain. Saving writes the held bitmap to a JPEG once per
 * render and records the edit keys used in Realm, raising their weights. Rendering first clears
 * the saved file and caches, so each new render needs a new save.
 */
package com.cyvedor.pictapgo.crop

import android.renderscript.Allocation
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.crop.PhotoAction.Dismiss
import com.cyvedor.pictapgo.crop.PhotoAction.RenderFinalImage
import com.cyvedor.pictapgo.crop.PhotoAction.SaveImage
import com.cyvedor.pictapgo.crop.PhotoAction.UsePhoto
import com.cyvedor.pictapgo.data.UsageEntry
import com.cyvedor.pictapgo.ui.go.share.ShareAdapter.ShareItem
import com.cyvedor.pictapgo.ui.go.share.ShareEvent
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.MediaFiles
import com.cyvedor.pictapgo.util.MemoryInfo
import com.cyvedor.pictapgo.util.RxSchedulers
import com.cyvedor.pictapgo.recipe.FilterRegistry
import com.cyvedor.pictapgo.recipe.GrainRenderer
import com.cyvedor.pictapgo.effect.filter.GrainstormFilter
import com.cyvedor.pictapgo.effect.filter.OldSkoolFilter
import com.jakewharton.rxrelay2.PublishRelay
import com.jni.bitmap_operations.JniBitmapHolder
import com.squareup.picasso.PicassoMemoryCache
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.functions.BiFunction
import io.realm.Realm
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.math.floor
import kotlin.math.min

class FinalImageStore(val editDomain: PhotoEditor) {
    /**
     * Cached export; null until the first save after a render, and reset by releaseResources.
     */
    private var imageFile: File? = null
    /**
     * Holds the rendered bitmap; exportFile and UsePhoto both read from it.
     */
    val finalImage = JniBitmapHolder()
    val actions = PublishRelay.create<PhotoAction>()
    /**
     * The scan emits its seed StartLoading state first, then the render result. With refCount,
     * once the last subscriber leaves, the upstream is disposed, and a later subscriber starts
     * over with a fresh seed and render.
     */
    val state: Observable<ShareState> = actions
            .startWith(RenderFinalImage)
            .compose(createStore())
            .subscribeOn(RxSchedulers.ioScheduler())
            .observeOn(RxSchedulers.mainThreadScheduler())
            .replay(1)
            .refCount()

    @Throws(FileNotFoundException::class)
    fun exportFile(): File {
        // Only the first export after a render writes a file, records usage and counts a completed
        // edit; later calls return the same file.
        if (imageFile == null) {
            val finalBitmap = finalImage.bitmap
            imageFile = MediaFiles.saveBitmapAsJpeg(finalBitmap)
            writeUsageHistory()
            OnboardingPrefs.incrementCompletedEdits()
        }

        return imageFile!!
    }

    /**
     * Runs inside one Realm transaction, so weight updates and history rows are committed
     * together.
     */
    private fun writeUsageHistory() {
        Realm.getDefaultInstance().executeTransaction(Realm.Transaction {
            val shownVisibleUsageKeys = editDomain.history.appendKeys()
            // The adjustment key is never boosted and never written to history.
            shownVisibleUsageKeys.remove("adjustment")
            val savedUsageEntries = it.where(UsageEntry::class.java).findAll()
            // Boost the weight of keys used in this edit, let the others decay.
            for (entry in savedUsageEntries) {
                val currentWeight = entry.magicWeight
                // A used key moves a tenth of the way toward 1 (0.5 becomes 0.55, capped at 1). An
                // unused positive weight decays by 5% (0.5 becomes 0.475). Zero or negative
                // weights become 0.
                val newWeight = if (shownVisibleUsageKeys.contains(entry.key)) {
                    min(1f, currentWeight * 0.9f + 0.1f)
                } else if (currentWeight > 0f) {
                    currentWeight * 0.95f
                } else {
                    0f
                }
                entry.magicWeight = newWeight
                it.copyToRealmOrUpdate(entry)
                if (shownVisibleUsageKeys.contains(entry.key)) HistoryWriter.addHistoryEntry(entry.key, it)
                // Matched keys are removed, so the loop below sees only keys with no stored entry.
                shownVisibleUsageKeys.remove(entry.key)
            }

            for (key in shownVisibleUsageKeys) {
                // New keys start with UsageEntry's default weight and also get a history entry.
                val usageEntry = UsageEntry()
                usageEntry.key = key
                it.copyToRealmOrUpdate(usageEntry)
                HistoryWriter.addHistoryEntry(key, it)
            }
        })
    }

    private fun createStore() = ObservableTransformer<PhotoAction, ShareState> {
        it.scan(buildShareOptions(false, false), BiFunction<ShareState, PhotoAction, ShareState> { previousResult, action ->
            when (action) {
                // Frees the previous render and runs any grain filters before the full-size pass.
                RenderFinalImage -> {
                    releaseResources()
                    applyFilters()
                    try {
                        val maxTargetSize = MemoryInfo.availableMemory() - 32768
                        val viewDimens = editDomain.history.getVersion()
                        val originalBitmap = editDomain.getOriginalBitmap()
                        val width = originalBitmap.width
                        val height = originalBitmap.height
                        val viewArea = width * height * 4 * viewDimens
                        // Report when the full-size render does not fit into the available memory.
                        if (maxTargetSize < viewArea) {
                            // Example: 1000×1000 with version 2 needs 8,000,000. With
                            // maxTargetSize at 4,000,000, scaleFactor is (4,000,000 / 2) /
                            // 4,000,000 = 0.5, so 500×500 is reported. The render below still runs
                            // at the original size.
                            val scaleFactor = (maxTargetSize / viewDimens).toDouble() / (width * height * 4)
                            val newWidth = floor(width * scaleFactor).toInt()
                            val newHeight = Math.round(newWidth * (height.toDouble() / width)).toInt()
                            AnalyticsTracker.trackEvent(Action.ResizeFinalImage(width, height, newWidth, newHeight, viewDimens, maxTargetSize))
                        }
                        // The flag is set for the full-size processing and cleared once the result
                        // is stored in finalImage.
                        OnboardingPrefs.setBoolean("isRenderingFinalImage", true)
                        val finalBitmap = editDomain.history.fullyProcessImage(originalBitmap, true)
                        finalImage.storeBitmap(finalBitmap)
                        // The Java bitmap is recycled after being handed to the holder; later
                        // reads go through finalImage.
                        finalBitmap.recycle()
                        System.gc()
                        OnboardingPrefs.setBoolean("isRenderingFinalImage", false)
                        // Keeps the camera-roll status from the previous state.
                        buildShareOptions(true, ShareState.isInCameraRoll(previousResult))
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        ShareState.Idle
                    }
                }
                // Re-emits the loaded options with the camera-roll status unchanged.
                Dismiss -> buildShareOptions(true, ShareState.isInCameraRoll(previousResult))
                SaveImage -> {
                    try {
                        // Writes the file only if this render has not been exported yet.
                        exportFile()
                        buildShareOptions(true, true)
                    } catch (e: IOException) {
                        // The photo stays unsaved and can be saved again; the store keeps running.
                        e.printStackTrace()
                        buildShareOptions(true, ShareState.isInCameraRoll(previousResult))
                    }
                }
                is UsePhoto -> {
                    val activity = action.activityRef.get()
                    // If the activity has been collected, nothing is saved and the gallery option
                    // shows as not yet saved.
                    if (activity == null) {
                        buildShareOptions(true, false)
                    } else {
                        // The held bitmap goes to the activity, and the photo then counts as in
                        // the camera roll.
                        val finalBitmap = finalImage.bitmap
                        activity.saveBitmap(finalBitmap)
                        buildShareOptions(true, true)
                    }
                }
            }
        })
    }

    /**
     * Clears the cached export so the next save writes the new render. It also frees the held
     * bitmap, empties the image and grain caches, and resets the processing flag of the editor
     * held by the app's domain provider.
     */
    private fun releaseResources() {
        imageFile = null
        finalImage.freeBitmap()
        PicassoMemoryCache.clear()
        PicTapGoApp.instance.domainProvider.editDomain.processing = false
        GrainRenderer.clearCache()
        System.gc()
    }

    /**
     * Runs only when the history includes the grainstorm or old_skool filter. Each included filter
     * runs once on a RenderScript allocation built from the full-size original, and the allocation
     * is destroyed afterwards.
     */
    private fun applyFilters() {
        val steps = editDomain.history.appendKeys()
        if (steps.contains("filter.grainstorm") || steps.contains("filter.old_skool")) {
            val rs = FilterRegistry.renderScript
            val original = editDomain.originalFullSizeImage.bitmap
            val origWidth = original.width
            val origHeight = original.height
            val allocation = Allocation.createFromBitmap(
                    rs,
                    editDomain.originalFullSizeImage.bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT)
            original.recycle()
            if (steps.contains("filter.grainstorm")) {
                GrainstormFilter.applyGrain(rs, allocation, origWidth, origHeight)
            }
            if (steps.contains("filter.old_skool")) {
                OldSkoolFilter.applyGrain(rs, allocation, origWidth, origHeight)
            }
            allocation.destroy()
        }
    }

    /**
     * Builds the share list in a fixed order: Instagram, gallery, Facebook, Twitter, email, MMS,
     * open-in. The three social entries appear only if their apps are installed. Once the photo is
     * in the camera roll, the gallery entry gets a done icon and a null event. Save-recipe shows
     * when the history has more than two steps, and loaded picks Loaded over StartLoading.
     */
    private fun buildShareOptions(loaded: Boolean, inCameraRoll: Boolean): ShareState {
        val showSaveRecipe = editDomain.history.steps.size > 2
        val shareItems = ArrayList<ShareItem>()
        if (PackageInstalledCheck.isPackageInstalled("com.instagram.android")) {
            shareItems.add(ShareItem(R.string.share_instagram, R.drawable.ic_share_instagram_48dp, ShareEvent.InstagramEvent))
        }
        if (inCameraRoll) {
            shareItems.add(ShareItem(R.string.share_gallery, R.drawable.ic_share_camera_roll_done_48dp, null))
        } else {
            shareItems.add(ShareItem(R.string.share_gallery, R.drawable.ic_share_camera_roll_48dp, ShareEvent.GallerySaveEvent))
        }
        if (PackageInstalledCheck.isPackageInstalled("com.facebook.katana")) {
            shareItems.add(ShareItem(R.string.share_facebook, R.drawable.ic_share_facebook_48dp, ShareEvent.FacebookEvent))
        }
        if (PackageInstalledCheck.isPackageInstalled("com.twitter.android")) {
            shareItems.add(ShareItem(R.string.share_twitter, R.drawable.ic_share_twitter_38dp, ShareEvent.TwitterEvent))
        }
        shareItems.add(ShareItem(R.string.share_email, R.drawable.ic_share_email_31dp, ShareEvent.EmailEvent))
        shareItems.add(ShareItem(R.string.share_mms, R.drawable.ic_share_mms_41dp, ShareEvent.SmsEvent))
        shareItems.add(ShareItem(R.string.share_open_in, R.drawable.ic_share_open_in_34dp, ShareEvent.OpenInEvent))

        return if (loaded) {
            ShareState.Loaded(showSaveRecipe, shareItems, inCameraRoll)
        } else {
            ShareState.StartLoading(showSaveRecipe, shareItems, inCameraRoll)
        }
    }
}
