/*
 * Shows one of two license states and lets the user act on it. In the unlicensed state the buttons
 * lead to uninstalling the app or opening its store page. Otherwise they close the app or rerun
 * the license check. A rerun reports back through licenseCallback, which either opens the main
 * activity on a licensed answer or switches state and shows a snackbar. The unlicensed flag
 * selects both the texts set by updateUi and what each button does.
 */
package com.cyvedor.pictapgo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.StrictPolicy
import com.cyvedor.pictapgo.PicTapGoApp
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.billing.BillingManager
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import com.cyvedor.pictapgo.util.ErrorAction

class UnlicensedActivity : AppCompatActivity() {

    companion object {

        /**
         * The flag chooses the starting state; onCreate reads it with false as the default, so an
         * intent without it opens the unable-to-verify state.
         */
        fun createIntent(context: Context, isUnlicensed: Boolean): Intent {
            val intent = Intent(context, UnlicensedActivity::class.java)
            intent.putExtra("isUnlicensed", isUnlicensed)
            return intent
        }
    }

    /**
     * Built with the application instance and a strict policy; it is used only from the retry
     * button.
     */
    private val licenseChecker = LicenseChecker(
        PicTapGoApp.instance,
        StrictPolicy(),
        BillingManager.publicKey()
    )

    private val licenseCallback = object : LicenseCheckerCallback {

        override fun applicationError(reason: Int) {
        }

        override fun allow(reason: Int) {
            handleResponse(reason)
        }

        override fun dontAllow(reason: Int) {
            handleResponse(reason)
        }

        // allow and dontAllow share this handler, so only the policy reason decides the outcome;
        // reasons other than the three handled are ignored.
        private fun handleResponse(reason: Int) {
            when (reason) {
                Policy.LICENSED -> {
                    // A licensed answer leaves this screen for the main activity and finishes it,
                    // so back navigation does not return here.
                    val intent = Intent(this@UnlicensedActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                Policy.NOT_LICENSED -> {
                    unlicensed = true
                    updateUi()
                    Snackbar.make(findTitleView(), R.string.response_unlicensed, Snackbar.LENGTH_LONG).show()
                }
                Policy.RETRY -> {
                    // A retry answer keeps the unable-to-verify state, so the positive button
                    // still reruns the check.
                    unlicensed = false
                    updateUi()
                    Snackbar.make(findTitleView(), R.string.response_retry, Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Both button listeners read this at click time, so a callback that flips it changes what the
     * next click does.
     */
    private var unlicensed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlicensed)
        unlicensed = intent.getBooleanExtra("isUnlicensed", false)
        updateUi()
        findNegativeButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (unlicensed) {
                    AnalyticsTracker.trackEvent(Action.UnlicensedButtonClick(ErrorAction.UNINSTALL))
                    // Before Android P the app asks the system to uninstall itself; from P on it
                    // opens this app's details page in settings instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        val uri = Uri.parse("package:$packageName")
                        val uninstallIntent =
                            Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
                        startActivity(uninstallIntent)
                        finish()
                    } else {
                        val applicationSettingsIntent = Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", packageName, null)
                        }
                        startActivity(applicationSettingsIntent)
                        finish()
                    }
                } else {
                    AnalyticsTracker.trackEvent(Action.UnlicensedButtonClick(ErrorAction.CLOSE_APP))
                    finish()
                }
            }
        })
        findPositiveButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (unlicensed) {
                    AnalyticsTracker.trackEvent(Action.UnlicensedButtonClick(ErrorAction.GO_TO_PLAY_STORE))
                    // The view intent is bound to the Play Store package, so it opens there rather
                    // than offering a chooser.
                    val purchaseIntent = Intent(Intent.ACTION_VIEW)
                    purchaseIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    purchaseIntent.`package` = "com.android.vending"
                    startActivity(purchaseIntent)
                } else {
                    AnalyticsTracker.trackEvent(Action.UnlicensedButtonClick(ErrorAction.RETRY))
                    // The answer arrives later through licenseCallback, not as a return value.
                    licenseChecker.checkAccess(licenseCallback)
                }
            }
        })
    }

    private fun updateUi () {
        // Each call logs a shown event with the current state, including every state change made
        // by the license callback.
        AnalyticsTracker.trackEvent(Action.UnlicensedActivityShown(unlicensed))
        // Posted to the UI thread because the license callback can call this from a background
        // thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                val title: Int
                val message: Int
                val negativeButtonText: Int
                val positiveButtonText: Int
                if (unlicensed) {
                    title = R.string.unlicensed_title
                    message = R.string.unlicensed_message
                    negativeButtonText = R.string.uninstall_application
                    positiveButtonText = R.string.go_to_play_store
                } else {
                    title = R.string.unable_to_verify_license_title
                    message = R.string.unable_to_verify_license_message
                    negativeButtonText = R.string.close_application
                    positiveButtonText = R.string.retry_license_check
                }
                findTitleView().setText(title)
                findMessageView().setText(message)
                findNegativeButton().setText(negativeButtonText)
                findPositiveButton().setText(positiveButtonText)
            }
        })
    }

    /**
     * These lookups run on every call rather than being cached, and they need setContentView to
     * have run first.
     */
    private fun findTitleView(): TextView {
        return findViewById<TextView>(R.id.unlicensed_title)
    }

    private fun findMessageView(): TextView {
        return findViewById<TextView>(R.id.unlicensed_message)
    }

    private fun findNegativeButton(): Button {
        return findViewById<Button>(R.id.unlicensed_negative_button)
    }

    private fun findPositiveButton(): Button {
        return findViewById<Button>(R.id.unlicensed_positive_button)
    }
}
