/*
 * Consent type with optional id, version id, and mandatory and newsletter flags, all defaulting to
 * null.
 */
package com.elmebex.astegiudiziarie.comms.model

data class ConsentType(
    val id: Long? = null,
    val descrizione: String? = null,
    val idVersione: Long? = null,
    val obbligatorio: Boolean? = null,
    val newsletter: Boolean? = null
)
