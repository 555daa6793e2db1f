/*
 * Drives three helper calls against the stub server and checks their answers: a signup with a
 * username already taken, a login kept in the default preferences and restored on the next start,
 * and the load of nations and provinces. Each test passes a callback that fills a local variable
 * and blocks in awaitUntil until it is set, so the asserts run only after the answer.
 */
package com.elmebex.astegiudiziarie.comms.helper

import androidx.preference.PreferenceManager
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.login
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.User
import constants.PreferenceKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The helpers' rules against the stub server: answers that no screen test takes. */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {

    @Test
    fun takenUsernameIsRefused() {
        var signup: ResponseError? = null
        UserHelper.signup(User(username = "mario.rossi", email = "mario.rossi", password = "Password1"),
            { _, _, e -> signup = e }, ConsentTypeBody(idTipoConsenso = 1), ConsentTypeBody(idTipoConsenso = 2),
            ConsentTypeBody(idTipoConsenso = 3))
        awaitUntil { signup != null }
        // The refused signup comes back as a ResponseError with code 409; the wait above only ends
        // once an error arrived.
        assertEquals(409, signup!!.code)
    }

    @Test
    fun aLoginIsStoredWithoutItsPasswordAndTheNextStartRestoresItWithTheToken() {
        login()
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The stored user JSON must not hold the password login() used; getString with a null
        // default plus !! also fails the test when no user was stored.
        assertFalse(prefs.getString(PreferenceKeys.userKey(), null)!!.contains("Password1!"))

        // The next start, as OIApplication restores the stored login.
        UserHelper.user = null
        var answer: UserHelper.LOGIN_RESPONSE? = null
        UserHelper.loginFromPreferences { r, _ -> answer = r }
        awaitUntil { answer != null }
        // With the user cleared, only the stored preferences can supply the login, so Ok and the
        // username show the restore came from them.
        assertEquals(UserHelper.LOGIN_RESPONSE.Ok, answer)
        assertEquals("mario.rossi", UserHelper.user?.username)
    }

    @Test
    fun nationsAndProvincesAnswerOnceLoaded() {
        var answered = false
        var error: ResponseError? = null
        AreaGeograficaHelper.getData { e -> answered = true; error = e }
        awaitUntil { answered }
        assertEquals(null, error)
        assertTrue(AreaGeograficaHelper.nazioni.isNotEmpty() && AreaGeograficaHelper.regioniMap.isNotEmpty())
    }
}
