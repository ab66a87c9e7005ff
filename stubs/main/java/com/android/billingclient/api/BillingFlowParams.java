// Stand-in for the Play Billing client library's com.android.billingclient.api.BillingFlowParams
// (1.x-style API; the registries here serve only 4.x/7.x, whose API differs): which sku of which type
// launchBillingFlow offers to buy.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        private String sku;
        private String skuType;

        Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType);
        }
    }

    private final String sku;
    private final String skuType;

    private BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return sku;
    }

    String getSkuType() {
        return skuType;
    }
}
