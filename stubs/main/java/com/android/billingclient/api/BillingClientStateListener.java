// Stand-in for the Play Billing client library's
// com.android.billingclient.api.BillingClientStateListener (1.x-style API; the registries here serve
// only 4.x/7.x, whose API differs): told when the connection to the billing service is set up or
// lost. The stand-in service always sets up (OK) and never loses the connection.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
