package app.network

import android.content.Context
import android.os.Build

object DeviceInfo {

	fun deviceDescription(context: Context): String {
		// Builds "manufacturer brand model - Android release (API level)". The context argument is
		// not read.
		return String.format("%s %s %s - Android %s (%s)", Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

	}

}
