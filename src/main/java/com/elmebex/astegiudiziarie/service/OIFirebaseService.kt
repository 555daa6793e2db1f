/*
 * Handles Firebase Cloud Messaging callbacks: incoming messages are only logged. Each new push
 * token is saved to the default shared preferences and then sent to DeviceRegistry. A failed
 * registration is shown to the user as a long Toast with the error's full description, using the
 * application context.
 */
package com.elmebex.astegiudiziarie.service

import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elmebex.astegiudiziarie.OIApplication
import constants.ExtraKeys
import app.helpers.DeviceRegistry

class OIFirebaseService : FirebaseMessagingService() {
    /**
     * A null token is ignored and no registration is attempted; the callback's first argument is
     * not used.
     */
    private fun registerDeviceToken(token: String?) {
        token?.let {
            DeviceRegistry.registerDevice(it) { _, error ->
                error?.let {
                    Toast.makeText(
                        OIApplication.appContext,
                        it.toFullErrorString(),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val notificationBody  = remoteMessage.notification?.body
        // Only the notification body is logged, and it is null for messages that carry data
        // without a notification part.
        Log.i(TAG, String.format("onMessageReceived: BODY: %s", notificationBody))
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        val prefs = PreferenceManager.getDefaultSharedPreferences(OIApplication.appContext)
        // Aggiorna il token push in preferenze
        prefs.edit().putString(ExtraKeys.preferenceKeys.pushToken, newToken).apply()
        // Registration runs after the token is stored, so the preference holds the new token even
        // when registration fails.
        registerDeviceToken(newToken)
    }

    companion object {
        private val TAG = OIFirebaseService::class.java.simpleName
    }
}
