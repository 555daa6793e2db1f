/*
 * Data class holding a non-null id, description and code.
 */
package com.elmebex.astegiudiziarie.comms.model

data class TipoConsegna(
        val idTipologiaConsegna:    Long,
        val descrizione:            String,
        val codice:                 String
)
