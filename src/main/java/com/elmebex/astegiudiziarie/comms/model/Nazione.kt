/*
 * A country from the nazioni lookup; every field is nullable.
 */
package com.elmebex.astegiudiziarie.comms.model

data class Nazione(
    val id: Long? = null,
    val nazione: String? = null,
    val sigla: String? = null
)
