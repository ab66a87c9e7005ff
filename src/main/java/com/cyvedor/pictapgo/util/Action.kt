/*
 * Defines every app event as one value of a closed type, so a `when` over Action can cover all
 * cases. Subclasses that carry data are data classes, equal when their fields match. Those without
 * data are singleton objects, shared by every use. CrashedRenderingFinalImage and UnlockFilter are
 * ordinary classes and define their own equality.
 */
package com.cyvedor.pictapgo.util

sealed class Action {
	data class NewImage(val photoPath: String) : Action()

	data class AdjustmentChanged(val type: Int, val value: Float) : Action()

	object HomeControllerShown : Action()

	object EditControllerShown : Action()

	object ShowOriginal : Action()

	object ShowPrevious : Action()

	object Undo : Action()

	object Redo : Action()

	object CropControllerShown : Action()

	object ShareControllerShown : Action()

	object SaveRecipeControllerShown : Action()

	object SettingsControllerShown : Action()

	object ResetFavorites : Action()

	object ResetRecipes : Action()

	object ResetHistory : Action()

	object ResetMostUsed : Action()

	object ResetHelp : Action()

	object ResetEverything : Action()

	object AboutControllerShown : Action()

	/**
	 * A plain class rather than an object or data class, so equality is by identity and two
	 * separate instances are never equal.
	 */
	class CrashedRenderingFinalImage : Action()

	object SingleAlbumControllerShown : Action()

	object FullScreenControllerShown : Action()

	/**
	 * Hand-written equals, hashCode and toString depend only on which, like a data class would.
	 * The private setter means which can be changed only inside this class.
	 */
	class UnlockFilter protected constructor() : Action() {
		internal var which: SocialChannel? = null
			private set

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			return other is UnlockFilter && which == other.which
		}

		/**
		 * A null which hashes to 0, which agrees with equals treating two instances with null
		 * which as equal.
		 */
		override fun hashCode(): Int = which?.hashCode() ?: 0

		override fun toString(): String = "UnlockFilter(which=$which)"
	}

	data class ApplyProcessing(val source: FilterCategory, val key: String, val name: String) : Action()

	data class PurchaseProduct(val productSku: String) : Action()

	/**
	 * As a data class, two instances are equal only when all eleven dimension, flip, rotation and
	 * translation fields match.
	 */
	data class ApplyCropRotate(
		val originalWidth: Int,
		val originalHeight: Int,
		val newWidth: Int,
		val newHeight: Int,
		val isFlippedHorizontal: Boolean,
		val isFlippedVertical: Boolean,
		val rotation: Float,
		val rotationCenterX: Float,
		val rotationCenterY: Float,
		val translationX: Float,
		val translationY: Float
	) : Action()

	data class RenameRecipe(val key: String, val oldName: String, val newName: String) : Action()

	data class DeleteRecipe(val key: String, val name: String) : Action()

	data class ResizeFinalImage(
		val originalWidth: Int,
		val originalHeight: Int,
		val newWidth: Int,
		val newHeight: Int,
		val allocationsNeeded: Int,
		val availableMemory: Long
	) : Action()

	object AlbumControllerShown : Action()

	data class Share(val type: ShareType) : Action()

	data class SaveRecipe(val numberOfSteps: Int) : Action()

	object HelpControllerShown : Action()

	data class ToggleSolidBackground(val state: Boolean) : Action()

	data class UnlicensedActivityShown(val isUnlicensed: Boolean) : Action()

	data class UnlicensedButtonClick(val which: ErrorAction) : Action()
}
