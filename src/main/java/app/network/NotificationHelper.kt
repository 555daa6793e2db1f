/*
 * Creates a high-importance notification channel with lights enabled, plus an optional light
 * colour and an optional sound. The NotificationManager is fetched once when the object loads and
 * is held only through a weak reference. On versions before Android O the call does nothing,
 * because channels exist only from O onward.
 */
package app.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import base.OIApplicationBase
import java.lang.ref.WeakReference

/**
 * Creates notification channels
 */
object NotificationHelper {

	private val notificationManagerRef: WeakReference<NotificationManager> =
		WeakReference(OIApplicationBase.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

	private val TAG = NotificationHelper::class.java.simpleName

	fun createChannel(name: String, description: String, id: String, color: Int?, notificationSound: Uri?) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			val importance = NotificationManager.IMPORTANCE_HIGH
			val mChannel = NotificationChannel(id, name, importance)
			mChannel.description = description
			if (color != null) {
				mChannel.lightColor = color
			}
			mChannel.enableLights(true)
			notificationSound?.run {
				// The channel's own current audioAttributes are passed back, so only the sound
				// changes.
				mChannel.setSound(notificationSound, mChannel.audioAttributes)
			}
			// The !! throws if the weakly held manager has been garbage-collected.
			notificationManagerRef.get()!!.createNotificationChannel(mChannel)
		}
	}
}
