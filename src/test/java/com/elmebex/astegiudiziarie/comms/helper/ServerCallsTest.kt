package com.elmebex.astegiudiziarie.comms.helper

import app.search.SearchSingletons
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.User
import com.elmebex.astegiudiziarie.comms.model.UserLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The helpers' rules against the stub server: answers that no screen test takes. */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {

    @Test
    fun wrongPasswordAndTakenUsernameAreRefused() {
        var login: Pair<UserHelper.LOGIN_RESPONSE, ResponseError?>? = null
        UserHelper.login(UserLogin("mario.rossi", "sbagliata")) { r, e -> login = r to e }
        awaitUntil { login != null }
        assertNotEquals(UserHelper.LOGIN_RESPONSE.Ok, login!!.first)
        assertEquals(401, login!!.second!!.code)

        var signup: ResponseError? = null
        UserHelper.signup(User(username = "mario.rossi", email = "mario.rossi", password = "Password1"),
            { _, _, e -> signup = e }, ConsentTypeBody(idTipoConsenso = 1), ConsentTypeBody(idTipoConsenso = 2),
            ConsentTypeBody(idTipoConsenso = 3))
        awaitUntil { signup != null }
        assertEquals(409, signup!!.code)
    }

    @Test
    fun searchKeepsTheBoundsAndPriceAndCountMatchesIt() {
        preload()
        val sp = SearchParameters(latitudineNW = 46.5, longitudineNW = 6.6, latitudineSE = 44.0, longitudineSE = 12.5,
            prezzoDa = 50000f, prezzoA = 300000f)
        var results: Array<MapSearchResult>? = null
        SearchSingletons.searchResults.value = null
        SearchSingletons.search(sp.copy()) { results = SearchSingletons.searchResults.value }
        awaitUntil { results != null }
        assertTrue(results!!.isNotEmpty())
        results!!.forEach {
            assertTrue(it.latitudine!! in 44.0..46.5 && it.longitudine!! in 6.6..12.5)
            assertTrue(it.miniPreview!!.prezzoBase!! in 50000f..300000f)
        }

        var count: Int? = null
        SearchSingletons.count(sp.copy()) { c, _ -> count = c }
        awaitUntil { count != null }
        assertEquals(results!!.size, count)
    }
}
