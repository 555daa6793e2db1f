/*
 * Shows a web page whose URL comes from the launching intent's extras, in a WebView with
 * JavaScript turned on. setupWebView installs a client that lets the WebView load ordinary links
 * itself, sends mailto: links to a chooser of apps that can send the message, and sends tel: links
 * to the dialer. It then loads the starting URL. Both the toolbar navigation icon and the home
 * menu item close the screen through onBackPressed.
 */
package com.elmebex.astegiudiziarie.ui.utils

import com.elmebex.astegiudiziarie.R
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.elmebex.astegiudiziarie.OIApplication
import constants.ExtraKeys

class WebViewActivity : AppCompatActivity() {

    /**
     * Tag for the debug log line written each time a page finishes loading.
     */
    val logTag = WebViewActivity::class.java.simpleName

    /**
     * Lazy so that findViewById runs only after setContentView in onCreate; a lookup before that
     * point would find no view.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val webview by lazy { findViewById<WebView>(R.id.webview) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // Must come after setContentView, because this line is where the lazy toolbar lookup first
        // runs.
        toolbar.setNavigationOnClickListener { onNavigationClick(this, it) }
        setupWebView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home/up item behaves like back, the same as a click on the toolbar's navigation
            // icon.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Closes the screen the same way as the system back action.
     */
    private fun onNavigationClick(activity: WebViewActivity, view: View) {
        activity.onBackPressed()
    }

    /**
     * The client is set before loadUrl, so the first page and every link on it already go through
     * the overrides below.
     */
    private fun setupWebView() {
        webview.settings.javaScriptEnabled = true
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(logTag, "progress: onPageFinished()")
            }

            // Returning true tells the WebView that the app handled the link and must not load it;
            // returning false lets the WebView load it as usual.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return when {
                    request?.url?.toString()?.startsWith("mailto:") == true -> {
                        // The text after the mailto: prefix becomes the only entry of the
                        // EXTRA_EMAIL array, and the message/rfc822 type asks for apps that handle
                        // email messages.
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "message/rfc822"
                        intent.putExtra(
                            Intent.EXTRA_EMAIL, arrayOf(
                                request?.url?.toString()?.removePrefix("mailto:")
                            )
                        )
                        try {
                            startActivity(
                                Intent.createChooser(
                                    intent,
                                    OIApplication.instance().getString(R.string.send_with)
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            // If no app can take the intent, a short toast is shown in place of
                            // the chooser, and the link is still reported as handled.
                            Toast.makeText(
                                this@WebViewActivity,
                                OIApplication.instance().getString(R.string.no_email_client_installed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        true
                    }
                    request?.url?.toString()?.startsWith("tel:") == true -> {
                        // The dialer is started from the application object rather than from the
                        // activity, which is why FLAG_ACTIVITY_NEW_TASK is set. It receives the
                        // whole tel: URI and only shows the number; it does not place the call.
                        OIApplication.instance().startActivity(
                            Intent(
                                Intent.ACTION_DIAL
                            ).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            ).setData(
                                request?.url
                            )
                        )
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }
        // With no extras, or no value under the URL key, nothing is loaded and the WebView stays
        // blank; any value found is turned into a string with toString.
        intent.extras?.let {
            it.get(ExtraKeys.urlKey())?.toString()?.let { url ->
                webview.loadUrl(url)
            }
        }
    }

}
