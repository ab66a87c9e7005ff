/*
 * A named, ordered list of RecipeItems that is itself a RecipeItem, so recipes can nest. A
 * capability query is true if any child reports true. The version is the highest child version,
 * with extra increments for partial amounts. Applying the recipe runs each child in turn, feeding
 * each step's output back in as the next step's input. The key defaults to "recipe." plus a random
 * UUID, which is the prefix StepRepository and StyletRequestHandler look for.
 */
package com.cyvedor.pictapgo.recipe

import android.content.Context
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlend
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.UUID

class RecipeStep(
        @Expose @SerializedName("key") private val key: String = "recipe." + UUID.randomUUID(),
        @Expose @SerializedName("name") val recipeName: String = "",
        @Expose @SerializedName("steps") val steps: ArrayList<RecipeItem> = arrayListOf<RecipeItem>(AdjustmentStep())
): RecipeItem() {
    override fun getName(): String {
        return key
    }

    /**
     * Makes a deep copy. The new recipe starts with an empty list, takes base state through
     * copyFrom, then gets a copy of each child. Editing the copy's steps leaves this recipe's
     * steps untouched.
     */
    override fun copy(): RecipeStep {
        val recipeStep = RecipeStep(
                getName(),
                recipeName,
                ArrayList<RecipeItem>()
        )
        recipeStep.copyFrom(this)
        for (step in steps) {
            recipeStep.steps.add(step.copy())
        }
        return recipeStep
    }

    override fun isSingleInput(): Boolean {
        return steps.any { it.isSingleInput() }
    }

    override fun isPreviewable(): Boolean {
        return steps.any { it.isPreviewable() }
    }

    override fun isAdjustable(): Boolean {
        return steps.any { it.isAdjustable() }
    }

    override fun isDefault(): Boolean {
        return steps.any { it.isDefault() }
    }

    override fun isEnabled(): Boolean {
        return steps.any { it.isEnabled() }
    }

    override fun isReversible(): Boolean {
        return steps.any { it.isReversible() }
    }

    override fun isGpuOnly(): Boolean {
        return steps.any { it.isGpuOnly() }
    }

    /**
     * Example: the base is 2, and a non-recipe child at version 3 with amount 0.5 counts as 4, so
     * the result is 4. One more is added if this recipe's own amount is below 1.
     */
    override fun getVersion(): Int {
        var result = 2
        for (step in steps) {
            var stepVersion = step.getVersion()
            // A step that is not itself a recipe and has less than full amount needs one version more.
            if (step !is RecipeStep && step.amount < 1) {
                stepVersion++
            }
            result = Math.max(result, stepVersion)
        }
        return result + (if (amount < 1) 1 else 0)
    }

    override fun getTitle(context: Context): String {
        return recipeName
    }

    /**
     * Two allocations are used in turn. Before every step after the first, the previous output is
     * copied into inAllocation, so each step reads the previous step's result. With an empty list
     * nothing is written to outAllocation.
     */
    override fun applyScript(renderScript: RenderScript, inAllocation: Allocation, outAllocation: Allocation, width: Int, height: Int) {
        val scriptIntrinsicBlend = ScriptIntrinsicBlend.create(renderScript, inAllocation.element)
        for (index in steps.indices) {
            if (index > 0) {
                scriptIntrinsicBlend.forEachSrc(outAllocation, inAllocation)
            }
            val step = steps[index]
            step.processAllocations(renderScript, inAllocation, outAllocation, width, height)
        }
        scriptIntrinsicBlend.destroy()
    }

    /**
     * The base class adds this recipe's own key first. Each child then appends to the same list,
     * so nested recipes contribute their steps' keys too.
     */
    override fun appendKeys(listToAppend: ArrayList<String>): ArrayList<String> {
        val list = super.appendKeys(listToAppend)

        for (step in steps) {
            step.appendKeys(list)
        }

        return list
    }
}
