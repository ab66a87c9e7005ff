/*
 * Lets Picasso load generated images through "pictapgo-stylet" URIs whose authority names what to
 * draw: a filter key, a recipe key, or "background". Filter and recipe requests render the
 * editor's current thumbnail through that item. Background requests build a blurred, tinted,
 * screen-sized crop of the original full-size image. Each URI carries a lastmodified value. load
 * returns null when that value does not equal the source image's lastUpdateMillis, so a URI built
 * for an older image yields nothing.
 */
package com.cyvedor.pictapgo.recipe

import android.graphics.Bitmap
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.Float3
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.scripts.TintKernel
import com.cyvedor.pictapgo.util.OnboardingDialogs
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

class StyletRequestHandler() : RequestHandler() {

    companion object {
        /**
         * The key becomes the URI authority. lastModified must be the source image's
         * lastUpdateMillis as text, or load will reject the request.
         */
        fun buildUri(key: String, lastModified: String): Uri {
            return Uri.Builder()
                    .scheme("pictapgo-stylet")
                    .authority(
                            key)
                    .appendQueryParameter("lastmodified", lastModified)
                    .build()
        }
    }

    /**
     * The authority is read with !!, so a stylet URI without one throws here instead of being
     * declined.
     */
    override fun canHandleRequest(data: Request): Boolean {

        return data.uri.scheme == "pictapgo-stylet"
                && (
                    (data.uri.authority!!.startsWith("filter")
                    || data.uri.authority!!.startsWith("recipe")
                    || data.uri.authority!!.startsWith("background"))
                )
    }

    override fun load(request: Request, networkPolicy: Int): RequestHandler.Result? {
        val uri = request.uri
        val editor = PicTapGoApp.instance.domainProvider.editDomain
        if (uri.authority!!.startsWith("filter")) {
            //EXAMPLE pictapgo-stylet: //filterkey /?lastmodified=1448906015409
            val lastModifiedString = uri.getQueryParameter("lastmodified")
            // The comparison is on strings. A missing lastmodified parameter reads as null and
            // never matches.
            if (lastModifiedString != editor.currentThumbnail.lastUpdateMillis.toString()) {
                return null
            }
            val filter = FilterRegistry.findByUri(uri)
            if (filter != null) {
                val inBmp = editor.currentThumbnail.bitmap
                // The thumbnail copy is used only here, so it is recycled.
                val outBmp = filter.fullyProcessImage(inBmp, true)
                return RequestHandler.Result(outBmp, Picasso.LoadedFrom.NETWORK)
            }
        } else if (uri.authority!!.startsWith("recipe")) {
            val lastModifiedString = uri.getQueryParameter("lastmodified")
            if (lastModifiedString != editor.currentThumbnail.lastUpdateMillis.toString()) {
                return null
            }
            val recipe = RecipeRepository.findRecipeByUri(uri)
            if (recipe != null) {
                val inBmp = editor.currentThumbnail.bitmap
                val outBmp = recipe.fullyProcessImage(inBmp, true)
                return RequestHandler.Result(outBmp, Picasso.LoadedFrom.NETWORK)
            }
        } else if (uri.authority!!.startsWith("background")) {
            //EXAMPLE pictapgo-stylet: //background/?lastmodified=1448906015409
            val lastModifiedString = uri.getQueryParameter("lastmodified")
            if (lastModifiedString != editor.originalFullSizeImage.lastUpdateMillis.toString()) {
                return null
            }
            var (screenWidth, screenHeight) = OnboardingDialogs.screenSize()
            var inBmp = editor.originalFullSizeImage.bitmap
            // scale fits the image's shorter side to the screen's longer side. A 4000x3000 image
            // on a 1080x1920 screen gives 1920/3000 = 0.64, so the image is first blurred and
            // resized to 2560x1920. Images already that small are used as they are.
            val scale = Math.max(screenWidth, screenHeight).toFloat() / Math.min(inBmp.width, inBmp.height).toFloat()
            if (scale < 1) {
                val smallWidth = (inBmp.width * scale).toInt()
                val smallHeight = (inBmp.height * scale).toInt()
                val smallBmp = RenderScriptFilters.blurAndResize(FilterRegistry.renderScript, inBmp, smallWidth, smallHeight)
                inBmp.recycle()
                inBmp = smallBmp
            }
            // Center-crop to the screen size, keeping the full image side where it is smaller than the screen.
            var xOffset = (inBmp.width - screenWidth) / 2f
            val centeredY = (inBmp.height - screenHeight) / 2f
            var yOffset = 0f
            // Continuing the example, xOffset is 740 and centeredY is 0, giving a 1080x1920 crop
            // starting at x 740. A side narrower than the screen is kept whole from offset 0.
            if (xOffset < 0f) {
                screenWidth = inBmp.width
                xOffset = 0f
            }
            if (centeredY < 0f) {
                screenHeight = inBmp.height
            } else {
                yOffset = centeredY
            }
            val bgBitmap = Bitmap.createBitmap(inBmp, xOffset.toInt(), yOffset.toInt(), screenWidth, screenHeight)
            inBmp.recycle()
            // Blur and tint both run in place on this one allocation. The result is then copied
            // back into bgBitmap, which is the bitmap Picasso receives.
            val tempAlloc = Allocation.createFromBitmap(FilterRegistry.renderScript, bgBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
            RenderScriptFilters.applyBlur(FilterRegistry.renderScript, tempAlloc, tempAlloc, bgBitmap.width, bgBitmap.height, 0.01f)
            val bgColorKernel = TintKernel(FilterRegistry.renderScript)
            bgColorKernel.setColor(Float3(1f, 1f, 1f))
            bgColorKernel.setIntensity(0.7f)
            bgColorKernel.apply(tempAlloc, tempAlloc)
            bgColorKernel.destroy()
            tempAlloc.copyTo(bgBitmap)
            tempAlloc.destroy()
            return RequestHandler.Result(bgBitmap, Picasso.LoadedFrom.NETWORK)
        }
        // Filter or recipe keys that do not resolve fall through to here and return null.
        return null
    }
}
