/*
 * Wraps one BillingClient tied to the activity: building the manager starts the connection, and
 * both a successful setup and an OK purchase update call listener.refreshBilling. queryPurchases
 * is the only path that calls updateOwnedProducts, and it reports INAPP products only.
 */
package com.cyvedor.pictapgo.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Connects to Play billing for the activity and tells the listener which in-app products are
 * owned. connectionState() is the last setup answer: 0 (BillingResponse.OK) once connected.
 */
class BillingManager(private val activity: Activity, private val listener: BillingListener) : PurchasesUpdatedListener {

    interface BillingListener {
        fun refreshBilling()
        fun updateOwnedProducts(purchases: List<Purchase>)
    }

    private val billingClient = BillingClient.newBuilder(activity).setListener(this).build()

    /**
     * Starts as SERVICE_DISCONNECTED until setup answers, and falls back to it on a disconnect;
     * nothing here reconnects.
     */
    private var connectionState = BillingClient.BillingResponse.SERVICE_DISCONNECTED

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                connectionState = responseCode
                if (responseCode == BillingClient.BillingResponse.OK) listener.refreshBilling()
            }

            override fun onBillingServiceDisconnected() {
                connectionState = BillingClient.BillingResponse.SERVICE_DISCONNECTED
            }
        })
    }

    fun connectionState(): Int = connectionState

    fun queryPurchases() {
        // This query runs synchronously. A non-OK code sends nothing, so the listener keeps its
        // last state. A null list is sent as an empty list, which reports that nothing is owned.
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (result.responseCode == BillingClient.BillingResponse.OK) {
            listener.updateOwnedProducts(result.purchasesList ?: emptyList())
        }
    }

    fun purchase(sku: String, type: String) {
        // The outcome does not come back from this call; it arrives later in onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(type).build())
    }

    /**
     * This listener parameter shadows the class's BillingListener, so details go only to the
     * caller's callback.
     */
    fun querySkuDetailsAsync(type: String, skus: List<String>, listener: SkuDetailsResponseListener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(), listener)
    }

    /**
     * A completed purchase re-reads every owned product, so each flag is written again.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // Non-OK codes, such as a cancelled flow, are dropped, and the purchases argument is never
        // read.
        if (responseCode == BillingClient.BillingResponse.OK) listener.refreshBilling()
    }

    fun destroy() {
        billingClient.endConnection()
    }

    companion object {
        /**
         * The Play licence key. The app has none, so this is empty.
         */
        fun publicKey(): String = ""
    }
}
