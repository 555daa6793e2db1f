package com.elmebex.astegiudiziarie.comms.model

/** A consent the user gave or withdrew, by consent type. */
data class UserConsent(
    val idTipoConsenso: Long? = null,
    val attivo: Boolean? = null
)
