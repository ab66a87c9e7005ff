// Stand-in for the Play Billing client library's com.android.billingclient.api.BillingClient (the
// 1.x-style API the app is written against; the registries here serve only 4.x/7.x, whose API
// differs, and there is no Play billing service). It plays a billing service that answers UNPAID:
// - startConnection succeeds: onBillingSetupFinished(OK) comes later, on the main looper; the
//   connection is never lost, so onBillingServiceDisconnected is never called;
// - queryPurchases answers OK with no purchases;
// - querySkuDetailsAsync answers OK, later on the main looper, with no sku details;
// - launchBillingFlow returns OK, but the flow never completes a purchase: the purchases-updated
//   listener is told USER_CANCELED later on the main looper, as when the user closes the Play sheet
//   (ITEM_ALREADY_OWNED for an owned sku), always with a null purchase list.
// Before the connection is set up, or after endConnection, calls answer SERVICE_DISCONNECTED
// (startConnection after endConnection: DEVELOPER_ERROR); answers still pending at endConnection are
// dropped. Owned skus and prices come only from BillingServiceStandIn,
// which only tests in this package can fill.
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
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Response codes, with the library's public values. */
    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;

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
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        return new Builder();
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (state == CLOSED) {
            post(() -> listener.onBillingSetupFinished(BillingResponse.DEVELOPER_ERROR), true);
            return;
        }
        if (state == DISCONNECTED) {
            state = CONNECTING;
        }
        post(() -> {
            state = CONNECTED;
            listener.onBillingSetupFinished(BillingResponse.OK);
        }, false);
    }

    public void endConnection() {
        state = CLOSED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        if (skuType == null || skuType.isEmpty()) {
            return new Purchase.PurchasesResult(BillingResponse.DEVELOPER_ERROR, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            for (String sku : BillingServiceStandIn.ownedInAppSkus) {
                purchases.add(new Purchase(sku));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null), true);
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                String price = BillingServiceStandIn.inAppPrices.get(sku);
                if (price != null) {
                    details.add(new SkuDetails(sku, price));
                }
            }
        }
        post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details), false);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        BillingServiceStandIn.launchedFlows.add(params.getSku());
        final int outcome = SkuType.INAPP.equals(params.getSkuType())
                && BillingServiceStandIn.ownedInAppSkus.contains(params.getSku())
                ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.USER_CANCELED;
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, null), false);
        return BillingResponse.OK;
    }

    /** Runs the answer later on the main looper; after endConnection only if evenWhenClosed. */
    private void post(final Runnable answer, final boolean evenWhenClosed) {
        mainHandler.post(() -> {
            if (evenWhenClosed || state != CLOSED) {
                answer.run();
            }
        });
    }
}
