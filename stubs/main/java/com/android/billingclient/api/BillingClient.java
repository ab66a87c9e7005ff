// Stand-in for the Play Billing client library's com.android.billingclient.api.BillingClient (the
// 1.x-style API the app is written against; the registries here serve only 4.x/7.x, whose API
// differs, and there is no Play billing service). It plays a billing service that answers UNPAID:
// - startConnection succeeds: onBillingSetupFinished(OK) comes later, on the main looper; the
//   connection is never lost, so onBillingServiceDisconnected is never called;
// - queryPurchases answers OK with no purchases;
// - querySkuDetailsAsync answers OK, later on the main looper, with no sku details;
// - launchBillingFlow returns OK, but the flow never completes a purchase: the purchases-updated
//   listener is told USER_CANCELED later on the main looper, as when the user closes the Play sheet,
//   with a null purchase list.
// The app calls nothing but startConnection before the setup answer (it waits for OK), so calls are
// not checked against the connection; answers still pending at endConnection are dropped, as the app
// (which forgets its billing manager then) relies on. Owned skus come only from
// BillingServiceStandIn, which only tests in this package can fill.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Response codes, with the library's public values. */
    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        closed = true;
    }

    /** The app asks only for in-app products. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : BillingServiceStandIn.ownedInAppSkus) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>()));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingServiceStandIn.launchedFlows.add(params.getSku());
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    /** Runs the answer later on the main looper, unless the connection was ended by then. */
    private void post(final Runnable answer) {
        mainHandler.post(() -> {
            if (!closed) {
                answer.run();
            }
        });
    }
}
