/*
 * Supplies facts about the device: a fixed platform name, an identifier for this installation kept
 * in the default shared preferences under AppConstants' key, and a manufacturer, brand, model and
 * OS description.
 */
package app.network

import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import base.OIApplicationBase
import java.util.UUID

object DeviceInfo {

	val instance get() = this

	object platform {
		fun value() = "android"
	}

	/** This installation's identifier, made once and kept in the preferences. */
	fun identifier(): String {
		val prefs = PreferenceManager.getDefaultSharedPreferences(OIApplicationBase.context)
		// On the first call nothing is stored yet, so a random UUID is saved with apply() and
		// returned. Later calls read back the same value.
		return prefs.getString(AppConstants.getDeviceUuidKey(), null) ?: UUID.randomUUID().toString().also {
			prefs.edit().putString(AppConstants.getDeviceUuidKey(), it).apply()
		}
	}

	fun deviceDescription(context: Context): String {
		return String.format("%s %s %s - Android %s (%s)", Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

	}

}
