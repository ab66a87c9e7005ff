// Stand-in for the Play Billing client library's com.android.billingclient.api.SkuDetails (1.x-style
// API; the registries here serve only 4.x/7.x, whose API differs). A product's store listing, as the
// app reads it (sku and price). The stand-in billing service offers none, so none is ever built.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price, e.g. "$1.99". */
    public String getPrice() {
        return price;
    }
}
