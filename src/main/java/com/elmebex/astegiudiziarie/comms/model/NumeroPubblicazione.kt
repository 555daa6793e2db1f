/*
 * A publication-number choice from the lookup; its id is a String.
 */
package com.elmebex.astegiudiziarie.comms.model

data class NumeroPubblicazione(
    val id: String? = null,
    val descrizione: String? = null
)
