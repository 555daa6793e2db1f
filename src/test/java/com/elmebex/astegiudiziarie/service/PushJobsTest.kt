/*
 * Exercises OIFirebaseService directly, built once per test with Robolectric, against the stub
 * server's device list. A new push token is written to the default preferences and, when a user is
 * logged in then or later, registered as that user's device; hasDevice polls the server for a
 * device with that exact token. Incoming messages are only checked through what the service logs
 * under its tag.
 */
package com.elmebex.astegiudiziarie.service

import android.os.Bundle
import androidx.preference.PreferenceManager
import app.helpers.DeviceRegistry
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.login
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.ui.user.PASSWORD
import com.elmebex.astegiudiziarie.ui.user.newAccount
import com.google.firebase.messaging.RemoteMessage
import constants.PreferenceKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    private val service = Robolectric.buildService(OIFirebaseService::class.java).create().get()

    private fun storedToken() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .getString(PreferenceKeys.pushToken.key, null)

    private fun hasDevice(username: String, token: String) =
        server.devices(username).any { it["androidPushToken"]?.asString == token }

    @Test
    fun newTokenIsStoredAndRegistersTheDeviceOfTheLoggedInUser() {
        login()
        // With no device kept, the registration seen on the server can only come from this token.
        DeviceRegistry.device = null
        // nanoTime makes each token unique, so a device left on the server by another test cannot
        // satisfy hasDevice.
        val token = "token-${System.nanoTime()}"
        service.onNewToken(token)
        assertEquals(token, storedToken())
        awaitUntil { hasDevice("mario.rossi", token) }
    }

    @Test
    fun aLaterLoginRegistersTheDeviceWithTheStoredToken() {
        val username = newAccount()
        UserHelper.user = null
        DeviceRegistry.device = null
        val token = "token-${System.nanoTime()}"
        service.onNewToken(token)
        assertEquals(token, storedToken())
        // Nobody is logged in when the token arrives, so the server has no device yet;
        // registration has to wait for the login below.
        assertTrue(server.devices(username).isEmpty())

        login(username, PASSWORD)
        awaitUntil { hasDevice(username, token) }
    }

    @Test
    fun aMessageWithANotificationLogsItsBody() {
        // The Bundle as Firebase delivers a notification message.
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Aste seguite")
            putString("gcm.notification.body", "Nuova data di vendita per il lotto 1001")
        }
        service.onMessageReceived(RemoteMessage(bundle))
        assertTrue(ShadowLog.getLogsForTag("OIFirebaseService").any { it.msg.endsWith("Nuova data di vendita per il lotto 1001") })
    }

    @Test
    fun aDataMessageWithoutNotificationIsLogged() {
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("idLotto", "1001") }))
        // A data-only message carries no notification, so the logged body is the literal null.
        assertTrue(ShadowLog.getLogsForTag("OIFirebaseService").any { it.msg.endsWith("BODY: null") })
    }
}
