/*
 * Holds the user's profile as a mutable data class whose fields all default to null, so any subset
 * can be filled in. Equality, hashCode and copy cover every field of the primary constructor.
 */
package com.elmebex.astegiudiziarie.comms.model

import java.util.Date

/** The user's profile. */
data class UserInfo(
    var cognome: String? = null,
    var nome: String? = null,
    var tipologiaUser: TipologiaUtente? = null,
    var categoria: CategoriaUtente? = null,
    var sesso: Sesso? = null,
    var codiceFiscale: String? = null,
    var dataNascita: Date? = null,
    var statoCivile: IdAndDescription? = null,
    var idNazioneNascita: Long? = null,
    var idComuneNascita: Long? = null,
    var localitaEsteraNascita: String? = null,
    var idNazioneCittadinanza: Long? = null,
    var idNazioneResidenza: Long? = null,
    var idComuneResidenza: Long? = null,
    var localitaEsteraResidenza: String? = null,
    var capResidenza: String? = null,
    var indirizzoResidenza: String? = null,
    var idOrdinamentoPreferiti: Int? = null
) {
    /**
     * Positional call with only the four identity fields: surname, name, typology and category.
     * Every other field keeps its null default.
     */
    constructor(cognome: String?, nome: String?, tipologiaUtente: TipologiaUtente?, categoriaUtente: CategoriaUtente?) :
        this(cognome = cognome, nome = nome, tipologiaUser = tipologiaUtente, categoria = categoriaUtente)
}
