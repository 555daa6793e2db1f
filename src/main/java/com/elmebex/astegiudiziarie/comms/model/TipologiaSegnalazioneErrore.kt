/*
 * Pairs an id with a description for an error-report type; equals and hashCode compare both
 * fields, while toString returns only the description text.
 */
package com.elmebex.astegiudiziarie.comms.model

data class TipologiaSegnalazioneErrore(val id: Long, val descrizione: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TipologiaSegnalazioneErrore) return false

        if (id != other.id) return false
        if (descrizione != other.descrizione) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + descrizione.hashCode()
        return result
    }

    override fun toString() : String {
        return descrizione
    }

}
