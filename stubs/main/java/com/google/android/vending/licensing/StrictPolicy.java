// Stand-in for the Play Licensing library's (LVL) com.google.android.vending.licensing.StrictPolicy
// (LVL is not served by any registry here). The app only constructs it and hands it to
// LicenseChecker; the licence-server stand-in refuses every check whatever the policy.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {

    public StrictPolicy() {
    }
}
