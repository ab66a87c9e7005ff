/*
 * Defines the base for one editing step: subclasses supply the filter itself through applyScript
 * plus flags and naming, while the base class holds five range-checked adjustment values that Gson
 * serializes and runs a fixed pipeline around the subclass script. fullyProcessImage wraps a
 * Bitmap in RenderScript allocations and hands them to processAllocations. That method runs the
 * subclass script, then the light, contrast, color and warmth adjustments, then mixes the
 * untouched input back in when amount is below 1. copyFrom and appendKeys let steps copy settings
 * and collect their names.
 */
package com.cyvedor.pictapgo.recipe

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlend
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.scripts.AdjustScript
import com.cyvedor.pictapgo.scripts.AlphaBlendFilter
import com.cyvedor.pictapgo.util.addIfAbsent
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

abstract class RecipeItem{

    abstract fun isEnabled(): Boolean
    abstract fun isAdjustable(): Boolean
    abstract fun isDefault(): Boolean
    abstract fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int)
    abstract fun copy(): RecipeItem
    abstract fun getName(): String
    abstract fun getTitle(context: Context): String
    abstract fun isReversible(): Boolean
    abstract fun isGpuOnly(): Boolean
    abstract fun isSingleInput(): Boolean
    abstract fun isPreviewable(): Boolean
    /**
     * Subclasses may override this; the base reports 2.
     */
    open fun getVersion(): Int = 2

    @Expose
    @SerializedName("adjustmentLight")
    var light: Float = 0f
        set(value) {
            // Bounds are inclusive: -1.0 and 1.0 are stored, while 1.01 throws
            // IllegalArgumentException and leaves the previous value unchanged. The same check
            // guards contrast, color and warmth.
            if(value < -1f || value > 1f) throw IllegalArgumentException("Must be in range -1.0 to 1.0")
            field = value
        }
    @Expose
    @SerializedName("adjustmentContrast")
    var contrast: Float = 0f
        set(value) {
            if(value < -1f || value > 1f) throw IllegalArgumentException("Must be in range -1.0 to 1.0")
            field = value
        }
    @Expose
    @SerializedName("adjustmentColor")
    var color: Float = 0f
        set(value) {
            if(value < -1f || value > 1f) throw IllegalArgumentException("Must be in range -1.0 to 1.0")
            field = value
        }



    @Expose
    @SerializedName("adjustmentWarmth")
    var warmth: Float = 0f
        set(value) {
            if(value < -1f || value > 1f) throw IllegalArgumentException("Must be in range -1.0 to 1.0")
            field = value
        }

    @Expose
    @SerializedName("amount")
    var amount: Float = 1f
        set(value) {
            // Amount must lie in 0 to 1 inclusive; exactly 1 skips the blend-back stage in
            // processAllocations, while any lower value triggers it.
            if(value < 0 || value > 1) throw IllegalArgumentException("Must be in range 0.0 to 1.0")
            field = value
        }

    val outputUri: Uri
        get() {
            // The Uri combines this step's name with the current thumbnail's last update time, so
            // it changes whenever the thumbnail is updated.
            val thumbnail = PicTapGoApp.instance.domainProvider.editDomain.currentThumbnail
            return StyletRequestHandler.buildUri(getName(), thumbnail.lastUpdateMillis.toString())
        }


    /**
     * Applies the adjustments using the AdjustScript and then assigns the output to the output allocation.
     */
    private fun applyAdjustments(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation) {
        // A new AdjustScript is created and destroyed on each call, and all four adjustments run
        // in one pass from inAllocation to outAllocation.
        val adjustScript = AdjustScript(renderScript)
        adjustScript.setLight(light)
        adjustScript.setContrast(contrast)
        adjustScript.setColor(color)
        adjustScript.setWarmth(warmth)
        adjustScript.process(inAllocation,outAllocation)
        adjustScript.destroy()
    }


    fun processAllocations(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int){
        // A Src-mode blend copies its source into its destination, which is how this method moves
        // pixel data between allocations of the same element type.
        val blend = ScriptIntrinsicBlend.create(renderScript,inAllocation.element)

        // Keep a copy of the input so the result can be blended back by the amount.
        var originalAllocation: Allocation? = null
        // The copy is made only when amount is below 1; at exactly 1 originalAllocation stays null
        // and the final mix is skipped.
        if(amount < 1){
            originalAllocation = Allocation.createTyped(renderScript, inAllocation.type)
            blend.forEachSrc(inAllocation,originalAllocation)
        }

        applyScript(renderScript,inAllocation,outAllocation,width,height)

        // The script output is copied back over inAllocation so the adjustments can read it and
        // write into outAllocation again; the caller's input allocation no longer holds the
        // original pixels after this call.
        blend.forEachSrc(outAllocation,inAllocation)
        blend.destroy()

        applyAdjustments(renderScript,inAllocation,outAllocation)

        // Only when a copy was made: the untouched input and the adjusted output go to
        // AlphaBlendFilter together with amount, writing into outAllocation, and the temporary
        // copy is then destroyed.
        originalAllocation?.let{
            val alphaBlendScript = AlphaBlendFilter(renderScript)
            alphaBlendScript.setAmount(amount)
            alphaBlendScript.apply(it,outAllocation)
            alphaBlendScript.destroy()
            it.destroy()
        }
    }

    fun fullyProcessImage(bitmap: Bitmap, recycleInput:Boolean = false):Bitmap{
        val renderScript = FilterRegistry.renderScript
        // The pixels are copied into the allocation before any recycle, so recycling the bitmap
        // afterwards does not affect processing.
        val inAllocation = Allocation.createFromBitmap(renderScript, bitmap,Allocation.MipmapControl.MIPMAP_NONE
            , Allocation.USAGE_SCRIPT)
        val outAllocation = Allocation.createTyped(renderScript,inAllocation.type)
        // Width, height and config are captured here because the result goes into a new bitmap of
        // the same size and config, not into the caller's bitmap.
        val width = bitmap.width
        val height = bitmap.height
        val config = bitmap.config
        if(recycleInput) bitmap.recycle()
        processAllocations(renderScript, inAllocation, outAllocation, width, height)

        // Both allocations are destroyed here because the shared RenderScript context outlives
        // each call.
        inAllocation.destroy()
        val outputBitmap = Bitmap.createBitmap(width, height, config)
        outAllocation.copyTo(outputBitmap)
        outAllocation.destroy()
        return outputBitmap
    }



    /**
     * Adds this step's name only if absent, so calling this on several steps with one list yields
     * each name once; without an argument a new list is started.
     */
    open fun appendKeys(listToAppend: ArrayList<String> = arrayListOf()): ArrayList<String>{
        listToAppend.addIfAbsent(getName())
        return listToAppend
    }


    /**
     * Copy values from another recipe step.
     * @param recipeStep Recipe step to copy settings from.
     */
    open fun copyFrom(recipeStep: RecipeItem){
        // Assigning through the setters checks the ranges again; values from another RecipeItem
        // already passed the same checks, so none of these throw.
        amount = recipeStep.amount
        light = recipeStep.light
        contrast = recipeStep.contrast
        color = recipeStep.color
        warmth = recipeStep.warmth
    }
}
