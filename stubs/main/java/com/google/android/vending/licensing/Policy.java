// Stand-in for the Play Licensing library's (LVL) com.google.android.vending.licensing.Policy (LVL is
// not served by any registry here). Holds the response codes the app compares against, with LVL's
// public values; the licence-server stand-in (LicenseChecker) consults no policy, because it refuses
// every check.
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
