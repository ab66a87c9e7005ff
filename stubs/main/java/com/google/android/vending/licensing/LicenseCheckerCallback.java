// Stand-in for the Play Licensing library's (LVL)
// com.google.android.vending.licensing.LicenseCheckerCallback (LVL is not served by any registry
// here): how a licence check answers. The stand-in LicenseChecker only ever calls dontAllow.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
