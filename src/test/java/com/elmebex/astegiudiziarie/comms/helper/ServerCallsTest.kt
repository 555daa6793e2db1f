package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertEquals(409, signup!!.code)
    }
}
