// Stand-in for the Play Billing client library's com.android.billingclient.api.BillingFlowParams
// (1.x-style API; the registries here serve only 4.x/7.x, whose API differs): which sku
// launchBillingFlow offers to buy. The app also names the type (always in-app); the stand-in
// service needs only the sku.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        private String sku;

        Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku);
        }
    }

    private final String sku;

    private BillingFlowParams(String sku) {
        this.sku = sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return sku;
    }
}
