// Part of the stand-in for the Play Billing client library's 1.x-style API (com.android.billingclient.api;
// the registries here serve only 4.x/7.x, whose API differs, and there is no Play billing service).
// Not a library class: the state of the stand-in billing service, package-private so that nothing in
// the app can reach it. As shipped it is empty: the account owns nothing. It notes the purchase flows
// launched (launchedFlows), so that a test can see one was reached. Only a test placed in package
// com.android.billingclient.api may fill it (and should call reset() when done: under Robolectric,
// static state outlives one test).
package com.android.billingclient.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class BillingServiceStandIn {

    /** In-app skus the account owns; queryPurchases reports one Purchase for each. */
    static final List<String> ownedInAppSkus = new CopyOnWriteArrayList<>();

    /** Skus whose purchase flow was launched, in order; nothing is bought. */
    static final List<String> launchedFlows = new CopyOnWriteArrayList<>();

    private BillingServiceStandIn() {
    }

    static void reset() {
        ownedInAppSkus.clear();
        launchedFlows.clear();
    }
}
