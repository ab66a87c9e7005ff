// Stand-in for the Play Billing client library's com.android.billingclient.api.PurchasesUpdatedListener
// (1.x-style API; the registries here serve only 4.x/7.x, whose API differs): told how a purchase
// flow ended. The stand-in billing service tells it USER_CANCELED, never a new purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
