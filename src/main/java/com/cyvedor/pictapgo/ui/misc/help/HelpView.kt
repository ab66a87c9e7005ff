/*
 * Hosts the bundled help HTML in a bound web view and turns calls from page script into HelpEvent
 * emissions. When attached to a window, it sets up the web view: a plain client, a background
 * colour, JavaScript on, no cache, and the bridge under the name "Android". showPage then loads
 * the asset for the chosen page.
 */
package com.cyvedor.pictapgo.ui.misc.help

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cyvedor.pictapgo.R
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import kotterknife.bindView
import java.lang.ref.WeakReference

class HelpView(context: Context, attributeSet: AttributeSet) : WebView(context, attributeSet) {
    private val webView: WebView by bindView(R.id.help_web_view)
    /**
     * A PublishRelay never terminates and delivers only to current subscribers. A contact request
     * made while nothing is subscribed is dropped.
     */
    private val eventRelay = PublishRelay.create<HelpEvent>()
    val events: Observable<HelpEvent> = eventRelay

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        webView.webViewClient = WebViewClient()
        webView.setBackgroundColor(Color.parseColor("#fbe66b"))
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE;
        webView.addJavascriptInterface(ContactBridge(this), "Android")
    }

    fun showPage(page: HelpPage) {
        val url = when (page) {
            is HelpPage.IndexPage -> "file:///android_asset/index.html"
            is HelpPage.BasicsPage -> "file:///android_asset/basics.html"
        }
        webView.loadUrl(url)
    }

    // Exposed to the help pages' JavaScript as "Android".
    class ContactBridge(helpView: HelpView) {

        /**
         * The web view holds the bridge object, so a weak reference keeps the bridge from holding
         * this view alive.
         */
        private val helpViewRef = WeakReference(helpView)

        /**
         * Page script can call only methods with this annotation. The web view runs such calls on
         * its own background thread, not the main thread.
         */
        @JavascriptInterface
        fun contactSupport() {
            helpViewRef.get()?.let {
                it.eventRelay.accept(HelpEvent.ContactSupport)
            }
        }
    }
}
