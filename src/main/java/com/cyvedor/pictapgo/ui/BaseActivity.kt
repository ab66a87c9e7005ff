/*
 * Hosts the app's Conductor router, runs a Play licensing check and keeps owned in-app products in
 * prefs. onCreate starts the license check, inflates the layout, attaches the router and the
 * storage and camera handlers, sets HomeController as root only when nothing was restored, and
 * then creates the billing manager. The billing callbacks refreshBilling and updateOwnedProducts,
 * and requireBillingManager, use the billing manager created in onCreate, which onDestroy destroys
 * and clears. Purchases are queried again on each resume when connectionState() returns 0.
 */
package com.cyvedor.pictapgo.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.android.billingclient.api.Purchase
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.billing.BillingManager
import com.cyvedor.pictapgo.permission.CameraHandler
import com.cyvedor.pictapgo.permission.StoragePermissionHandler
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import com.cyvedor.pictapgo.util.OnboardingPrefs
import com.cyvedor.pictapgo.util.TimeUtils
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.StrictPolicy
import kotterknife.bindView

abstract class BaseActivity : AppCompatActivity(), BillingManager.BillingListener {

    private var billingManager: BillingManager? = null

    var router: Router? = null
        private set
    val container by bindView<ViewGroup>(R.id.controller_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val checker = LicenseChecker(this, StrictPolicy(), BillingManager.publicKey())
        checker.checkAccess(object : LicenseCheckerCallback {
            override fun allow(reason: Int) {
                if (shouldShowUnlicensed(reason)) {
                    // The flag is true only for NOT_LICENSED, so a RETRY that ends here passes
                    // false.
                    startActivity(UnlicensedActivity.createIntent(this@BaseActivity, reason == Policy.NOT_LICENSED))
                    finish()
                }
            }

            override fun dontAllow(reason: Int) {
                if (shouldShowUnlicensed(reason)) {
                    startActivity(UnlicensedActivity.createIntent(this@BaseActivity, reason == Policy.NOT_LICENSED))
                    finish()
                }
            }

            override fun applicationError(errorCode: Int) {
                // Any application error from the checker crashes with this exception instead of
                // letting the user in.
                throw IllegalAccessException("License Checker has not been set up correctly")
            }

            // LICENSED stores its time, clears any unlicensed mark and allows. NOT_LICENSED stores
            // its time and blocks. RETRY blocks if an unlicensed mark is still stored, otherwise
            // only when the last licensed time is older than 30 days: licensed 10 days ago is
            // allowed, 40 days ago is blocked. Any other code throws.
            private fun shouldShowUnlicensed(reason: Int): Boolean {
                return when (reason) {
                    Policy.LICENSED -> {
                        OnboardingPrefs.setLong("lastLicensedResponse", System.currentTimeMillis())
                        OnboardingPrefs.removeKey("lastUnlicensedResponse")
                        false
                    }
                    Policy.RETRY -> {
                        if (OnboardingPrefs.getLastUnlicensedResponse() != null) {
                            true
                        } else {
                            OnboardingPrefs.getLastLicensedResponse() < TimeUtils.daysFromNow(-30)
                        }
                    }
                    Policy.NOT_LICENSED -> {
                        OnboardingPrefs.setLong("lastUnlicensedResponse", System.currentTimeMillis())
                        true
                    }
                    else -> throw IllegalArgumentException("Unhandled license response \'$reason\'")
                }
            }
        })
        setContentView(R.layout.activity_main)

        // attachRouter restores the controller stack from savedInstanceState, and setRoot would
        // replace that restored stack, so the root is set only when none exists.
        router = Conductor.attachRouter(this, container, savedInstanceState)
        StoragePermissionHandler.attach(this)
        CameraHandler.attach(this)
        if (!router!!.hasRootController()) {
            router!!.setRoot(RouterTransaction.with(HomeController()))
        }
        // Created last; refreshBilling and requireBillingManager throw if they run before this or
        // after onDestroy has cleared it.
        billingManager = BillingManager(this, this)
    }

    override fun onResume() {
        super.onResume()
        billingManager?.let {
            if (it.connectionState() == 0) {
                it.queryPurchases()
            }
        }
    }

    override fun onBackPressed() {
        // The router handles back first, and the activity's default handling runs only when no
        // controller used the event.
        if (router?.handleBack() != true) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        billingManager?.let {
            it.destroy()
            billingManager = null
        }
        super.onDestroy()
    }

    override fun refreshBilling() {
        billingManager!!.queryPurchases()
    }

    override fun updateOwnedProducts(purchases: List<Purchase>) {
        // Every flag is recomputed from the full list, so a product absent from it is saved as not
        // owned; null and unknown skus are skipped.
        var bloom = false
        var mono = false
        var replichromeMini = false
        for (purchase in purchases) {
            val sku = purchase.sku ?: continue
            when (sku) {
                "bloom" -> bloom = true
                "mono" -> mono = true
                "replichrome_mini" -> replichromeMini = true
            }
        }
        OnboardingPrefs.setBoolean("bloomOwned", bloom)
        OnboardingPrefs.setBoolean("monoOwned", mono)
        OnboardingPrefs.setBoolean("replichromeMiniOwned", replichromeMini)
    }

    fun requireBillingManager(): BillingManager = billingManager!!
}
