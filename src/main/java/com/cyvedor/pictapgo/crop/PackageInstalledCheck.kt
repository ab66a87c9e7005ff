/*
 * Reports whether a package is installed by asking the app's PackageManager for its info. Any
 * exception, including a missing package, yields false.
 */
package com.cyvedor.pictapgo.crop

import android.content.pm.PackageManager
import com.cyvedor.pictapgo.PicTapGoApp

internal object PackageInstalledCheck {
    fun isPackageInstalled(packagename: String): Boolean {
        try {
            val pm = PicTapGoApp.instance.packageManager
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: Exception) {
            // Treated as not installed.
        }

        return false
    }
}
