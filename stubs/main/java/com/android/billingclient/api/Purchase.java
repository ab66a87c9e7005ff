// Stand-in for the Play Billing client library's com.android.billingclient.api.Purchase (1.x-style
// API; the registries here serve only 4.x/7.x, whose API differs). A purchase the account owns. Only
// the stand-in billing service builds one (package-private constructor), from the test-only state in
// BillingServiceStandIn.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    /** What queryPurchases answers: a response code and, when OK, the owned purchases. */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        /** The owned purchases. */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
