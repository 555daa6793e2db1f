/*
 * Puts the installed app's versionName and then its versionCode into a caller's format string. For
 * example, "%s (%s)" with name 1.2 and code 12 gives "1.2 (12)".
 */
package app.network

import android.content.Context

object VersionFormatter {

	val instance get() = this

	fun formatVersion(context: Context, versionString: String): String {
		val pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
		return String.format(versionString, pInfo.versionName, pInfo.versionCode)

	}

}
