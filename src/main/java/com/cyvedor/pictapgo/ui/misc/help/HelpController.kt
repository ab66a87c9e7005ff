/*
 * Drives the help screen. The constructor flag picks which page opens on attach. While attached,
 * the controller turns contact-support events from the view into an email intent, or shows a
 * snackbar when no app can send mail. The subscription is cleared on detach, so each attach starts
 * a new one.
 */
package com.cyvedor.pictapgo.ui.misc.help

import android.content.Intent
import android.os.Bundle
import android.net.Uri
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.cyvedor.pictapgo.R
import com.cyvedor.pictapgo.util.Action
import com.cyvedor.pictapgo.util.AnalyticsTracker
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.disposables.CompositeDisposable

class HelpController(args: Bundle) : Controller(args) {

    /**
     * Puts the flag in the args Bundle, so the framework can rebuild the controller through the
     * Bundle constructor.
     */
    constructor(showBasicHelpInitially: Boolean) : this(Bundle().apply {
        putBoolean(KEY_SHOW_BASIC_HELP_INITIALLY, showBasicHelpInitially)
    })

    /**
     * A missing key reads as false, which opens the index page.
     */
    private val showBasicHelpInitially = args.getBoolean(KEY_SHOW_BASIC_HELP_INITIALLY)
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.help, container, false)
    }

    override fun onAttach(view: View) {
        if (view !is HelpView) throw AssertionError("View must be HelpView")

        AnalyticsTracker.trackEvent(Action.HelpControllerShown)

        // For example, true opens BasicsPage and false opens IndexPage.
        val page = if (showBasicHelpInitially) HelpPage.BasicsPage else HelpPage.IndexPage
        view.showPage(page)
        disposables += view.events.subscribe { event ->
            if (event == HelpEvent.ContactSupport) {
                val intent = Intent(Intent.ACTION_SENDTO)
                // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. The
                // recipient and subject go in as extras.
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@support.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "PicTapGo Android Help")
                // resolveActivity returns null when no app can handle the intent. Calling
                // startActivity anyway would throw ActivityNotFoundException.
                if (intent.resolveActivity(view.context.packageManager) != null) {
                    view.context.startActivity(intent)
                } else {
                    Snackbar.make(view, R.string.unable_to_send_email, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }


    override fun onDetach(view: View) {
        // clear() disposes the current subscription but leaves the container usable for the next
        // onAttach, unlike dispose().
        disposables.clear()
    }

    companion object {
        private const val KEY_SHOW_BASIC_HELP_INITIALLY = "showBasicHelpInitially"
    }
}
