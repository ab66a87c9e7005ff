/*
 * A recipe item whose processing copies its input image to the output unchanged, serialized under
 * the constant key "adjustment". A RecipeStep built with default arguments starts its step list
 * with one of these. The capability flags start false and nothing in this class changes them.
 */
package com.cyvedor.pictapgo.recipe

import android.content.Context
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlend
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AdjustmentStep : RecipeItem() {
    private var singleInput = false
    private var previewable = false
    private var adjustable = false
    private var defaultStep = false
    private var enabled = false
    private var reversible = false
    private var gpuOnly = false
    @Expose
    @SerializedName("key")
    private val key = "adjustment"

    /**
     * The new instance takes whatever RecipeItem.copyFrom carries over. The key is the same
     * constant either way.
     */
    override fun copy(): AdjustmentStep {
        val step = AdjustmentStep()
        step.copyFrom(this)
        return step
    }

    override fun getName(): String {
        return key
    }

    override fun isSingleInput(): Boolean {
        return singleInput
    }

    override fun isPreviewable(): Boolean {
        return previewable
    }

    override fun isAdjustable(): Boolean {
        return adjustable
    }

    override fun isDefault(): Boolean {
        return defaultStep
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun isReversible(): Boolean {
        return reversible
    }

    override fun isGpuOnly(): Boolean {
        return gpuOnly
    }

    /**
     * This throws IllegalAccessException instead of returning a title. Any caller that asks for
     * one fails on this step, including sorting with StepRepository.StepNameComparator.
     */
    override fun getTitle(context: Context): String {
        throw IllegalAccessException("Initial Adjustment should not have getName called on it, since it should never be shown to the user.")
    }

    /**
     * forEachSrc writes the source over the destination, so the output becomes an exact copy of
     * the input. The blend script is destroyed straight after to free its native resources.
     */
    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        val scriptIntrinsicBlend = ScriptIntrinsicBlend.create(renderScript, inAllocation.element)
        scriptIntrinsicBlend.forEachSrc(inAllocation, outAllocation)
        scriptIntrinsicBlend.destroy()
    }
}
