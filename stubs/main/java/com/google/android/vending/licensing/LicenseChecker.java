// Stand-in for the Play Licensing library's (LVL) com.google.android.vending.licensing.LicenseChecker
// (LVL is not served by any registry here, and there is no Play licensing service to ask). It plays a
// licence server that ALWAYS refuses: every checkAccess is answered later, on the main looper (never
// inside checkAccess), with dontAllow(Policy.NOT_LICENSED). There is no switch, setter, flag or key
// that makes it allow; the context, policy and public key are taken and ignored (the app has no real
// key).
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** Asks the licence server; the answer (always NOT_LICENSED) comes later on the main looper. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        mainHandler.post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }
}
