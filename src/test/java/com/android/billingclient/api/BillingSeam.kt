package com.android.billingclient.api

/** Tests only: the stand-in billing service's account (owned skus) and the purchase flows launched. */
object BillingSeam {
    fun own(vararg skus: String) = BillingServiceStandIn.ownedInAppSkus.addAll(skus)

    fun launchedFlows(): List<String> = BillingServiceStandIn.launchedFlows.toList()

    fun reset() = BillingServiceStandIn.reset()
}
