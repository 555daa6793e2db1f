/*
 * Consent request body whose idAnagrafica defaults to the current user's globalID, evaluated at
 * each construction, or null without a user.
 */
package com.elmebex.astegiudiziarie.comms.model

import com.elmebex.astegiudiziarie.comms.helper.UserHelper

data class ConsentTypeBody(
    val idAnagrafica: String? = UserHelper.getUser()?.globalID,
    val idTipoConsenso: Long? = null,
    var attivo: Boolean = true
)
