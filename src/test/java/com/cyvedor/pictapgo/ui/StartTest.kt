package com.cyvedor.pictapgo.ui

import android.widget.TextView
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.host.MediaStoreProvider
import com.cyvedor.pictapgo.start.AppDriver
import com.cyvedor.pictapgo.ui.pic.home.HomeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartShowsHomeThenTheUnlicensedScreen() {
        AppDriver.prepareDevice()
        MediaStoreProvider.install()
        val main = AppDriver.launch(MainActivity::class.java, AppDriver.launcherIntent())
        // Home is the router's root and on screen; the licence answer comes after, on the looper.
        val home = main.router!!.backstack.single().controller()
        assertTrue(home is HomeController && home.isAttached)

        val next = AppDriver.nextStartedActivity()!!
        assertEquals(UnlicensedActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val unlicensed = AppDriver.launch(UnlicensedActivity::class.java, next)
        assertEquals(unlicensed.getString(R.string.unlicensed_title), unlicensed.findViewById<TextView>(R.id.unlicensed_title).text)
    }
}
