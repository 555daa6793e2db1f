package com.elmebex.astegiudiziarie.ui

import com.elmebex.astegiudiziarie.TestOIApplication
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.comms.helper.AstaPreferitaHelper
import com.elmebex.astegiudiziarie.comms.helper.RicercaSalvataHelper
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.User

/**
 * A new account for tests that change what the server stores, made through the app's helpers:
 * signed up (privacy consent, newsletter consent as asked), confirmed, logged in, then given the
 * favourites (lots) and saved searches (names; houses in the province of Milano) asked for, as the detail and search screens save them.
 */
object TestUsers {
    private var count = 0

    fun signUpAndLogin(
        newsletter: Boolean = true,
        favouriteLots: List<Long> = emptyList(),
        searches: List<String> = emptyList()
    ): String {
        val username = "fav.test.${System.nanoTime()}.${count++}"
        var done = false
        UserHelper.signup(
            User(username = username, password = "Password1!", email = "$username@example.com"),
            { _, _, _ -> done = true },
            ConsentTypeBody(idTipoConsenso = 1, attivo = true),
            ConsentTypeBody(idTipoConsenso = 2, attivo = newsletter),
            ConsentTypeBody(idTipoConsenso = 3, attivo = false)
        )
        awaitUntil { done }
        awaitUntil { TestOIApplication.server.consents(username).size == 3 }
        TestOIApplication.server.confirmEmail(username)
        TestOIApplication.login(username, "Password1!")
        for (idLotto in favouriteLots) {
            var saved = false
            SchedaDettaglioModel.getScheda(idLotto) { scheda, _ ->
                AstaPreferitaHelper.saveAstaPreferita(scheda!!, null) { _, _ -> saved = true }
            }
            awaitUntil { saved }
        }
        for (name in searches) {
            var saved = false
            RicercaSalvataHelper.saveRicercaSalvata(name, SearchParameters(genere = "IMMOBILI", provincia = "Milano")) { _, _ -> saved = true }
            awaitUntil { saved }
        }
        var refreshed = false
        UserHelper.getUserInfo { _, _ -> refreshed = true }
        awaitUntil { refreshed }
        return username
    }
}
