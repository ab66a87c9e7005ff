/*
 * Fills an output Allocation with a film-grain texture and caches the finished result as a Bitmap
 * keyed by mode, amount and size. A full-size noise image and a third-size noise image are
 * generated from RandomSource. ScaledBlurScript scales the small one up into the output.
 * ExposureKernel then runs with the full-size noise as input and the same output. A repeat call
 * with the same key copies the cached bitmap instead of generating again.
 */
package com.cyvedor.pictapgo.recipe

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.support.v4.util.LruCache
import com.cyvedor.pictapgo.scripts.ExposureKernel
import com.cyvedor.pictapgo.scripts.ScaledBlurScript
import com.cyvedor.pictapgo.util.MemoryInfo
import com.cyvedor.pictapgo.util.RandomSource

object GrainRenderer {
    /**
     * The cache limit is one seventh of the memory reported by MemoryInfo.
     */
    private val bitmapCache = LruCache<String, Bitmap>((MemoryInfo.availableMemory()/7).toInt())

    /**
     * Noise is centred on 128 and scaled in 12-bit fixed point. In uniform mode, amount 0.5 gives
     * a scaleFixed of 2048, so a random byte of 200 becomes 72*2048/4096+128 = 164. Gaussian mode
     * triples the amount, offsetting the narrower spread of a four-byte average.
     */
    private fun generateGrain(width: Int, height: Int, amount: Float, mode: NoiseDistribution) : Bitmap {
        val scaledAmount = when (mode) {
            NoiseDistribution.GAUSSIAN -> 3*amount
            else -> 1*amount
        }
        val pixels = IntArray(width * height)
        for (i in pixels.indices) {
            val n = RandomSource.getInt()
            val scaleFixed = (4096 * scaledAmount).toInt()
            val grainPixel: Int = when (mode) {
                // Averaging the four random bytes gives a bell-shaped distribution.
                NoiseDistribution.GAUSSIAN ->
                    (((n and 0xFF) + (n shr 8 and 0xFF) + (n shr 16 and 0xFF) + (n shr 24 and 0xFF)) / 4) - 128
                else ->
                    ((n and 0xFF) - 128)
            }
            val scaledPixel = (grainPixel * scaleFixed / 4096 + 128).coerceIn(0, 255)
            // Opaque grey: the same value, kept to one byte, goes into red, green and blue.
            pixels[i] = 0xFF shl 24 or (scaledPixel shl 8) or (scaledPixel shl 16) or scaledPixel
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    fun clearCache() {
        bitmapCache.evictAll()
    }

    fun applyGrain(renderScript: RenderScript, outAllocation: Allocation, width: Int, height: Int, amount: Float, mode: NoiseDistribution = NoiseDistribution.GAUSSIAN) {
        // The float amount is part of the key as text, so amounts that differ only slightly get
        // separate cache entries.
        val cacheKey = "grain-${mode.name}-${amount}-${width}-$height"
        val cachedBitmap = bitmapCache.get(cacheKey)
        if (cachedBitmap != null) {
            outAllocation.copyFrom(cachedBitmap)
            return
        }
        // The coarse layer is a third of the output size but at least 2x2. A 4x5 output gets a 2x2
        // coarse layer.
        val widthGrain = Math.max(width/3, 2)
        val heightGrain = Math.max(height/3, 2)
        // noiseScale grows with the larger side up to 2000 px, then caps at 1. A 1000x800 output
        // gives 0.5.
        val noiseScale = 1.0f.coerceAtMost(Math.max(width, height).toFloat() / 2000)
        var bm = generateGrain(width, height, amount, mode)
        // Each temporary noise bitmap is recycled as soon as its pixels are in an Allocation.
        val highAlloc = Allocation.createFromBitmap(renderScript, bm, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
        bm.recycle()

        bm = generateGrain(widthGrain, heightGrain, amount, mode)
        val lowAlloc = Allocation.createFromBitmap(renderScript, bm, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
        bm.recycle()

        val blurKernel = ScaledBlurScript(renderScript)
        blurKernel.applyScaled(lowAlloc, outAllocation, widthGrain, heightGrain, width, height)
        bm.recycle()
        lowAlloc.destroy()
        blurKernel.destroy()

        val noiseKernel = ExposureKernel(renderScript)
        noiseKernel.setExposure(noiseScale)
        noiseKernel.apply(highAlloc, outAllocation)
        noiseKernel.destroy()
        highAlloc.destroy()

        // The cached bitmap is read back from outAllocation after both kernels have run. A cache
        // hit therefore reproduces the same grain, not fresh random noise.
        val generatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        outAllocation.copyTo(generatedBitmap)
        bitmapCache.put(cacheKey, generatedBitmap)
    }
}
