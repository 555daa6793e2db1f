/*
 * Holds fixed server addresses, timeout values, preference key names and an HTTP Basic
 * authorization value in one object. Its initializers run in the order written when the object is
 * first touched: the fields above init, then emailErrorSubject and mapBounds, then the init block
 * that sets the credentials and builds pwEncoded. serverUrl lets a system property redirect an
 * address. The key getters supply the preference key names that DeviceInfo reads.
 */
package app.network

import android.util.Base64
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.elmebex.astegiudiziarie.R
import base.OIApplicationBase

object AppConstants {

	private const val siteUrl: String = "https://www.vendor.example/"
	private const val siteUrlFallback: String = "https://www.vendor.example/"

	private const val notificationsUrl: String = "https://notifications.vendor.example/api/"
	private const val notificationsUrlFallback: String = "https://notifications.vendor.example/api/"

	private const val requestTimeout: Long = 3000

	private const val connectTimeout: Long = 5000

	private const val retryDelay: Long = 2000

	private const val readTimeout: Long = 10000

	private var authUser: String = ""
	private var authPassword: String = ""

	/**
	 * As a val with no initializer, this must be assigned exactly once in init.
	 */
	private val pwEncoded: String

	private const val wpApiUrl: String = "http://local.dev.example/_sviluppo/Client/2016/Sito/wp-json/wp/v2/"

	private val TAG = AppConstants::class.java.simpleName

	private var deviceUuidKey: String = "deviceUUID"
	private var fcmTokenKey: String = "fcmDeviceToken"

	/**
	 * The one setting of the server the app talks to: the system property "astegiudiziarie.server",
	 * an origin such as http://127.0.0.1:8089, replaces the scheme and host of an address of the
	 * code's own hosts. Without it the address stays as given.
	 */
	fun serverUrl(url: String): String =
		System.getProperty("astegiudiziarie.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url

	fun getFcmTokenKey() : String {
		return fcmTokenKey
	}

	fun getDeviceUuidKey(): String {
		return deviceUuidKey
	}

	/**
	 * This is read from resources during object initialization, so OIApplicationBase.context must
	 * already be set when AppConstants is first used.
	 */
	private val emailErrorSubject = OIApplicationBase.context.getString(R.string.email_error_subject)
	/**
	 * LatLngBounds.builder grows the box to cover each included point, so the result spans the two
	 * given corners.
	 */
	private val mapBounds = LatLngBounds.builder()
		.include(LatLng(47.334637,5.545408))
		.include(LatLng(36.660955,18.96231))
		.build()

	init {

		Log.i(TAG, "####################### Initializing DEBUG server parameters #######################")
		authUser = "demo_app"
		authPassword = "YOUR_PASSWORD"
		// Joins the user and password with a colon, Base64-encodes the bytes on one line
		// (NO_WRAP), and prefixes "Basic " to form an Authorization header value.
		pwEncoded = "Basic " + Base64.encodeToString(String.format("%s:%s", authUser, authPassword).toByteArray(), Base64.NO_WRAP)
		deviceUuidKey = "deviceUUID"
		fcmTokenKey = "fcmDeviceToken"

	}


}
