/*
 * Returns epoch milliseconds a given number of 24-hour days from now; negative days give past
 * times.
 */
package com.cyvedor.pictapgo.util

object TimeUtils {

    fun daysFromNow(days: Long): Long {
        return System.currentTimeMillis() + (86400000 * days)
    }
}
