package com.google.android.vending.licensing

/** Tests only: the callback the app handed to the licence server stand-in in its latest check. */
object LicenceCheckSeam {
    fun lastCallback(): LicenseCheckerCallback = LicenseChecker.lastCallback
}
