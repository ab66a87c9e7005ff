/*
 * Shows the about screen: on attach it logs an analytics event, fills the about string with the
 * current year and a fixed build label, and hands the text to the view as a Loaded state.
 */
package com.cyvedor.pictapgo.ui.misc.about

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import java.util.Calendar

class AboutController : Controller() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.about, container, false)
    }

    override fun onAttach(view: View) {
        // The inflated layout root must be an AboutView, or this fails fast before any tracking or
        // rendering.
        if (view !is AboutView) throw AssertionError("View must be AboutView")

        AnalyticsTracker.trackEvent(Action.AboutControllerShown)

        // Read from the device clock on every attach, so the text follows the current year without
        // a rebuild.
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()

        val aboutText = view.context.getString(R.string.about_text, year, "1.0.4-b152")
        view.render(AboutState.Loaded(aboutText))
    }

}
