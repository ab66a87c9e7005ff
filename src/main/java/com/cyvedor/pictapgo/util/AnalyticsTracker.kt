/*
 * Sends app events to App Center Analytics behind one on/off switch. trackEvent turns an Action
 * into an event name through describeEvent and an optional string property map through
 * eventProperties, then passes one or both to Analytics.trackEvent. The switch starts off, so
 * nothing is sent until setEnabled(true) is called. The nested and private helper functions only
 * turn enum values and ids into readable labels for the name or the properties.
 */
package com.cyvedor.pictapgo.util

import com.microsoft.appcenter.analytics.Analytics

object AnalyticsTracker {

    /**
     * Process-wide flag read at the start of every trackEvent call; false by default, so events
     * are dropped silently until enabled.
     */
    private var analyticsEnabled = false

    fun setEnabled(enabled: Boolean) {
        analyticsEnabled = enabled
    }

    /**
     * The name is built before the properties, and describeEvent throws IllegalArgumentException
     * for an adjustment id it has no label for, in which case nothing is sent.
     */
    fun trackEvent(event: Action) {
        if (!analyticsEnabled) return

        val message = describeEvent(event)
        val properties = eventProperties(event)

        // A null map comes from the else branch of eventProperties or from an UnlockFilter whose
        // channel is null; such events are sent by name alone through the one-argument overload.
        if (properties == null) {
            Analytics.trackEvent(message)
        } else {
            Analytics.trackEvent(message, properties)
        }
    }

    /**
     * Maps every Action to a fixed event name. The when is a returned expression with no else, so
     * adding an Action case means adding a branch here. Some names append a label from the local
     * helpers, and several actions share one name.
     */
    private fun describeEvent(event: Action): String {
        // Adjustment types are identified by their numeric id
        fun adjustmentName(type: Int): String {
            // Only ids 1 through 5 have labels; for example, type 3 gives "Edit View: Changed
            // adjustment for Contrast", while any other id throws.
            return when (type) {
                1 -> "Filter Amount"
                2 -> "Light"
                3 -> "Contrast"
                4 -> "Color"
                5 -> "Warmth"
                else -> throw IllegalArgumentException("Unhandled Adjustment Type")
            }
        }

        // Labels the list a filter or recipe was chosen from; the label is appended to the
        // ApplyProcessing event name, as in "Edit View: Select User Recipe".
        fun sourceName(source: FilterCategory): String {
            return when (source) {
                FilterCategory.FAVORITES -> "Favorites Filter/Recipe"
                FilterCategory.MOST_USED -> "Most Used Filter/Recipe"
                FilterCategory.HISTORY -> "History Filter/Recipe"
                FilterCategory.RECIPES -> "User Recipe"

                FilterCategory.ALL_FILTERS -> "Filter from All Filters"
                FilterCategory.BASIC_FILTERS -> "Filter from Basic Filters"
                FilterCategory.COLOR_FILTERS -> "Filter from Color Filters"
                FilterCategory.BW_FILTERS -> "Filter from BW Filters"
            }
        }

        // Labels the share target for the Share event name; for example, ShareType.MMS gives
        // "Share View: Share image via MMS".
        fun shareTypeName(shareType: ShareType): String {
            return when (shareType) {
                ShareType.INSTAGRAM -> "Instagram"
                ShareType.FACEBOOK -> "Facebook"
                ShareType.TWITTER -> "Twitter"
                ShareType.GALLERY -> "Gallery"
                ShareType.EMAIL -> "Email"
                ShareType.MMS -> "MMS"
                ShareType.OPEN_IN -> "Open In"
            }
        }

        return when (event) {
            Action.HomeControllerShown -> "HomeController shown"
            Action.AlbumControllerShown -> "AlbumController shown"
            Action.SingleAlbumControllerShown -> "SingleAlbumController shown"
            Action.FullScreenControllerShown -> "FullScreenController shown"

            is Action.NewImage -> "New Image Process"

            is Action.CrashedRenderingFinalImage -> "Crashed rendering final image"

            Action.EditControllerShown -> "EditController shown"
            Action.ShowOriginal -> "Edit View: Show Original"
            Action.ShowPrevious -> "Edit View: Show Previous"
            is Action.AdjustmentChanged -> "Edit View: Changed adjustment for " + adjustmentName(event.type)
            Action.Undo -> "Edit View: Undo"
            Action.Redo -> "Edit View: Redo"
            is Action.UnlockFilter -> "Edit View: Unlock Filter"
            is Action.ApplyProcessing -> "Edit View: Select " + sourceName(event.source)
            is Action.PurchaseProduct -> "Edit View: Purchase Product"

            Action.CropControllerShown -> "CropController shown"
            is Action.ApplyCropRotate -> "Crop Rotate View: Apply"

            is Action.RenameRecipe -> "Edit View: Rename Recipe"
            is Action.DeleteRecipe -> "Edit View: Delete Recipe"

            Action.ShareControllerShown -> "ShareController shown"
            is Action.ResizeFinalImage -> "Share View: Final image resized due to memory"
            is Action.Share -> "Share View: Share image via " + shareTypeName(event.type)

            Action.SaveRecipeControllerShown -> "SaveRecipeController shown"
            is Action.SaveRecipe -> "Save Recipe"

            Action.SettingsControllerShown -> "SettingsController shown"
            // All six reset actions share one event name; eventProperties tells them apart through
            // the "which" property.
            Action.ResetFavorites,
            Action.ResetRecipes,
            Action.ResetHistory,
            Action.ResetMostUsed,
            Action.ResetHelp,
            Action.ResetEverything -> "Settings: Reset"
            is Action.ToggleSolidBackground -> "Settings: Toggle Solid Background"

            Action.HelpControllerShown -> "HelpController shown"

            Action.AboutControllerShown -> "AboutController shown"

            is Action.UnlicensedActivityShown -> "UnlicensedActivity shown"
            is Action.UnlicensedButtonClick -> "Unlicensed button click"
        }
    }

    /**
     * Label for the button pressed, sent as the "which" property of UnlicensedButtonClick.
     */
    private fun errorActionName(errorAction: ErrorAction) = when (errorAction) {
        ErrorAction.UNINSTALL -> "Uninstall"
        ErrorAction.GO_TO_PLAY_STORE -> "Go to Play Store"
        ErrorAction.CLOSE_APP -> "Close App"
        ErrorAction.RETRY -> "Retry"
    }

    /**
     * Label sent as the "which" property of UnlockFilter when a channel is present.
     */
    private fun socialChannelName(socialChannel: SocialChannel) = when (socialChannel) {
        SocialChannel.FACEBOOK -> "Facebook"
        SocialChannel.INSTAGRAM -> "Instagram"
        SocialChannel.MAILING_LIST -> "Mailing list"
        SocialChannel.TWITTER -> "Twitter"
    }

    /**
     * Every value is a string, built with toString or format. The else branch returns null for
     * each action not listed, including every ...ControllerShown event and Share, whose target is
     * already part of its event name.
     */
    private fun eventProperties(event: Action): Map<String, String>? = when (event) {
        is Action.NewImage -> mapOf("photoPath" to event.photoPath)

        is Action.AdjustmentChanged -> mapOf("value" to event.value.format())
        is Action.UnlockFilter -> event.which?.let { mapOf("which" to socialChannelName(it)) }

        is Action.ApplyProcessing -> mapOf("key" to event.key, "name" to event.name)
        is Action.PurchaseProduct -> mapOf("sku" to event.productSku)

        is Action.ApplyCropRotate -> mapOf("originalWidth" to event.originalWidth.toString(),
                "originalHeight" to event.originalHeight.toString(),
                "newWidth" to event.newWidth.toString(),
                "newHeight" to event.newHeight.toString(),
                "isFlippedHorizontal" to event.isFlippedHorizontal.toString(),
                "isFlippedVertical" to event.isFlippedVertical.toString(),
                "rotation" to event.rotation.format(),
                "rotationCenterX" to event.rotationCenterX.format(),
                "rotationCenterY" to event.rotationCenterY.format(),
                "translationX" to event.translationX.format(),
                "translationY" to event.translationY.format())

        is Action.RenameRecipe -> mapOf("key" to event.key, "oldName" to event.oldName, "newName" to event.newName)
        is Action.DeleteRecipe -> mapOf("key" to event.key, "name" to event.name)

        is Action.ResizeFinalImage -> mapOf("originalWidth" to event.originalWidth.toString(),
                "originalHeight" to event.originalHeight.toString(),
                "newWidth" to event.newWidth.toString(),
                "newHeight" to event.newHeight.toString(),
                "allocationsNeeded" to event.allocationsNeeded.toString(),
                "availableMemory" to event.availableMemory.toString())

        is Action.SaveRecipe -> mapOf("numberOfSteps" to event.numberOfSteps.toString())

        // Each reset gets a distinct "which" value under the shared "Settings: Reset" name.
        Action.ResetFavorites -> mapOf("which" to "favorites")
        Action.ResetRecipes -> mapOf("which" to "recipes")
        Action.ResetHistory -> mapOf("which" to "history")
        Action.ResetMostUsed -> mapOf("which" to "mostUsed")
        Action.ResetHelp -> mapOf("which" to "help")
        Action.ResetEverything -> mapOf("which" to "everything")
        is Action.ToggleSolidBackground -> mapOf("state" to event.state.toString())

        is Action.UnlicensedActivityShown -> mapOf("which" to if (event.isUnlicensed) {
            "Unlicensed"
        } else {
            "Retry"
        })
        is Action.UnlicensedButtonClick -> mapOf("which" to errorActionName(event.which))

        else -> null
    }
}
