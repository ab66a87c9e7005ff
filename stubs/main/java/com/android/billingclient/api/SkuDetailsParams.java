// Stand-in for the Play Billing client library's com.android.billingclient.api.SkuDetailsParams
// (1.x-style API; the registries here serve only 4.x/7.x, whose API differs): which skus of which type
// querySkuDetailsAsync asks about. The stand-in service offers no sku details whatever is asked, so
// it keeps neither.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    public static class Builder {

        Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
