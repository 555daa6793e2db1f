/*
 * Shows a fixed HTML text from string resources in a WebView, and picks that text and the toolbar
 * title from the MODE the caller passes. Taps on links inside the page never navigate the WebView
 * itself. Links containing '@' open an e-mail chooser, every other link goes to an external
 * ACTION_VIEW handler, and a toast appears when nothing can be started. onCreate reads the mode,
 * and onStart later uses it to load the page.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import com.elmebex.astegiudiziarie.R
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import constants.ExtraKeys

class SimpleTextActivity : AppCompatActivity() {

	/**
	 * Selects both the toolbar title and the HTML resource that is shown; the caller passes it as
	 * a serializable extra.
	 */
	enum class MODE {
		info,
		offer_presentation
	}

	private var mode = MODE.info

	private fun setupWebView() {
		findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {

			override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

				val url = request?.url?.toString()

				// Links containing "@" open the e-mail composer
				if (url?.any { it == '@' } == true) {
					val intent =  Intent(Intent.ACTION_SEND)
					intent.type = "message/rfc822"
					// A mailto: scheme is stripped so that only the address goes into EXTRA_EMAIL;
					// any other link containing '@' is passed whole.
					intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(url?.removePrefix("mailto:")))
					try {
						startActivity(Intent.createChooser(intent, getString(R.string.send_with)))
						return true
					} catch (ex: android.content.ActivityNotFoundException) {
						Toast.makeText(this@SimpleTextActivity, this@SimpleTextActivity.getString(R.string.no_email_client_configured),
							Toast.LENGTH_SHORT).show()
					}
				} else {
					try {
						val intent = Intent(Intent.ACTION_VIEW)
						// Any failure here, such as a link that cannot be parsed or no app able to
						// open it, ends in the invalid-URL toast.
						startActivity(intent.setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
						return true
					} catch (ex: Exception) {
						Toast.makeText(this@SimpleTextActivity, this@SimpleTextActivity.getString(R.string.invalid_url),
							Toast.LENGTH_SHORT).show()
					}
				}
				// Reached only after a failed start; returning true still stops the WebView from
				// loading the link itself.
				return true
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_simple_text)

		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)

		toolbar.setNavigationOnClickListener {
			setResult(Activity.RESULT_OK)
			finish()
		}

		// The caller must supply the mode extra; without it the cast throws while the activity is
		// being created.
		mode = intent.getSerializableExtra(ExtraKeys.modeExtra) as MODE
		supportActionBar?.title = when(mode) {
			MODE.info -> getString(R.string.info)
			MODE.offer_presentation -> getString(R.string.presentation_of_offers)
		}

		setupWebView()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				// Sends the up button through the default back handling.
				onBackPressed()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	override fun onStart() {
		super.onStart()

		val stringResource = when(mode) {
			MODE.info -> R.string.scheda_dettagliata_info
			MODE.offer_presentation -> R.string.scheda_dettagliata_presentazione_offerte
		}

		val data = getString(stringResource)
		// This runs on every onStart, so the page is reloaded each time the activity becomes
		// visible again.
		findViewById<WebView>(R.id.webview).loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
	}
}
