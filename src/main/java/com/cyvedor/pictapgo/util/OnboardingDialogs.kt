/*
 * Builds onboarding alert dialogs and offers screen-size helpers read from the application's
 * display metrics. createOnboardingDialog picks the title, message and button strings for a key.
 * The dialog records that key as seen in OnboardingPrefs whether the user taps the button or
 * cancels, so the caller only has to build and show it.
 */
package com.cyvedor.pictapgo.util

import android.app.AlertDialog
import android.content.Context
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.OnboardingPrefs.OnboardingKey

object OnboardingDialogs {
    fun screenSize(): Pair<Int, Int> {
        val metrics = PicTapGoApp.instance.resources.displayMetrics
        return metrics.widthPixels to metrics.heightPixels
    }

    fun screenWidth() = PicTapGoApp.instance.resources.displayMetrics.widthPixels

    /**
     * Ceiling of a third of the screen width, so three columns never fall short of the full width;
     * for example, 1080 px gives 360 and 1081 px gives 361.
     */
    fun gridColumnWidth() = Math.ceil(PicTapGoApp.instance.resources.displayMetrics.widthPixels.toDouble() / 3).toInt()

    /**
     * Each branch of the when either assigns all three resource ids or throws, which lets the vals
     * be declared without initial values.
     */
    fun createOnboardingDialog(context: Context, onboardingKey: OnboardingKey): AlertDialog {
        val titleId: Int
        val messageId: Int
        val buttonId: Int

        when (onboardingKey) {
            OnboardingKey.KEY_ONBOARDING_WELCOME -> {
                titleId = R.string.welcome_title
                messageId = R.string.welcome_message
                buttonId = R.string.welcome_button
            }

            OnboardingKey.KEY_ONBOARDING_BROWSE -> {
                titleId = R.string.browse_title
                messageId = R.string.browse_message
                buttonId = R.string.browse_button
            }

            OnboardingKey.KEY_ONBOARDING_STYLE -> {
                titleId = R.string.style_title
                messageId = R.string.style_message
                buttonId = R.string.style_button
            }

            OnboardingKey.KEY_ONBOARDING_REFINE -> {
                titleId = R.string.refine_title
                messageId = R.string.refine_message
                buttonId = R.string.refine_button
            }

            OnboardingKey.KEY_ONBOARDING_CROP -> {
                titleId = R.string.crop_title
                messageId = R.string.crop_message
                buttonId = R.string.crop_button
            }

            OnboardingKey.KEY_ONBOARDING_SHARE -> {
                titleId = R.string.share_title
                messageId = R.string.share_message
                buttonId = R.string.share_button
            }

            // This key is rejected outright, so callers must handle it before reaching this
            // function.
            OnboardingKey.KEY_ONBOARDING_GREAT_TASTE -> throw IllegalArgumentException("KEY_ONBOARDING_GREAT_TASTE has its own handling, and shouldn't be calling this function")
        }

        return AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(buttonId) { dialogInterface, _ ->
                    OnboardingPrefs.setBoolean(onboardingKey.name, true)
                    dialogInterface.dismiss()
                }.setOnCancelListener {
                    // Cancelling stores the same flag as the button, under the enum constant's
                    // name, so either way of leaving the dialog marks the key as seen.
                    OnboardingPrefs.setBoolean(onboardingKey.name, true)
                }.create()
    }
}
