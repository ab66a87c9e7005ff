// Stand-in for the Play Billing client library's
// com.android.billingclient.api.SkuDetailsResponseListener (1.x-style API; the registries here serve
// only 4.x/7.x, whose API differs): receives the answer of querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    /** skuDetailsList is null unless responseCode is OK. */
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
