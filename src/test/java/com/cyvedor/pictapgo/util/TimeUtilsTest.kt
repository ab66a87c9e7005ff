package com.cyvedor.pictapgo.util

import org.junit.Assert.assertTrue
import org.junit.Test

class TimeUtilsTest {
    @Test
    fun thirtyDaysFromNowDoesNotOverflow() {
        val before = System.currentTimeMillis()
        val later = TimeUtils.daysFromNow(30)
        val after = System.currentTimeMillis()
        val thirtyDays = 30L * 24 * 60 * 60 * 1000
        assertTrue(later >= before + thirtyDays && later <= after + thirtyDays)
        assertTrue(TimeUtils.daysFromNow(-30) < before)
    }
}
