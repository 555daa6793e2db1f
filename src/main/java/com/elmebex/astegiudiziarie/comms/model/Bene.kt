/*
 * Bene holds one asset's location, cadastral, energy and delivery data and can be passed between
 * Android components as a Parcelable. writeToParcel writes the properties in declaration order,
 * and the Parcel constructor reads them back in the same sequence. The CREATOR companion is the
 * entry point Android uses to rebuild instances. Two computed properties turn raw fields into
 * display text, falling back to "-" when there is nothing to show.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.elmebex.astegiudiziarie.comms.helper.TipologiaConsegnaHelper

data class Bene(
    val idBene: Long? = null,
    val idCategoria: Long? = null,
    val categoria: String? = null,
    val descrizione: String? = null,
    val indirizzo: String? = null,
    val nazione: String? = null,
    val regione: String? = null,
    val provincia: String? = null,
    val siglaProvincia: String? = null,
    val comune: String? = null,
    val codiceIstat: String? = null,
    val cap: String? = null,
    val tipoCatasto: String? = null,
    val classato: Boolean? = null,
    val edificio: String? = null,
    val scala: String? = null,
    val interno: String? = null,
    val piano: String? = null,
    val mqPVP: String? = null,
    val vaniPVP: Float? = null,
    val mq: Float? = null,
    val vani: Float? = null,
    val bagni: String? = null,
    val classeEnergetica: String? = null,
    val statoOccupazione: String? = null,
    val principale: Boolean? = null,
    val datiCatastali: List<DatiCatastali>? = null,

    val denunciaCatastale: String? = null,
    val ID_CategoriaMinisteriale: String? = null,

    val idModalitaConsegna: Long? = null,
    val luogoRitiroBene: String? = null,
    val idNazioneRitiroBene: Long? = null,
    val idComuneRitiroBene: Long? = null,
    val capRitiroBene: String? = null,
    val indirizzoRitiroBene: String? = null,

    val codiciCategorieAteco: List<CategoriaAteco>? = null,

    val idBenePVP: Long? = null

) : Parcelable {

    /**
     * Rebuilds an instance by reading positionally, so each read must match writeToParcel's order
     * and method exactly. Nullable Long, Float and Boolean values use readValue with a safe cast,
     * which turns a written null back into null. A typed list written as null comes back null
     * rather than empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.createTypedArrayList(DatiCatastali.CREATOR),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(CategoriaAteco.CREATOR),
        parcel.readValue(Long::class.java.classLoader) as? Long
    )

    /**
     * Adding, removing or reordering a property here requires the same change in the Parcel
     * constructor, otherwise every later field is read from the wrong offset. writeValue stores a
     * type tag before each boxed number or boolean, which is what lets nulls survive the round
     * trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idBene)
        parcel.writeValue(idCategoria)
        parcel.writeString(categoria)
        parcel.writeString(descrizione)
        parcel.writeString(indirizzo)
        parcel.writeString(nazione)
        parcel.writeString(regione)
        parcel.writeString(provincia)
        parcel.writeString(siglaProvincia)
        parcel.writeString(comune)
        parcel.writeString(codiceIstat)
        parcel.writeString(cap)
        parcel.writeString(tipoCatasto)
        parcel.writeValue(classato)
        parcel.writeString(edificio)
        parcel.writeString(scala)
        parcel.writeString(interno)
        parcel.writeString(piano)
        parcel.writeString(mqPVP)
        parcel.writeValue(vaniPVP)
        parcel.writeValue(mq)
        parcel.writeValue(vani)
        parcel.writeString(bagni)
        parcel.writeString(classeEnergetica)
        parcel.writeString(statoOccupazione)
        parcel.writeValue(principale)
        parcel.writeTypedList(datiCatastali)
        parcel.writeString(denunciaCatastale)
        parcel.writeString(ID_CategoriaMinisteriale)
        parcel.writeValue(idModalitaConsegna)
        parcel.writeString(luogoRitiroBene)
        parcel.writeValue(idNazioneRitiroBene)
        parcel.writeValue(idComuneRitiroBene)
        parcel.writeString(capRitiroBene)
        parcel.writeString(indirizzoRitiroBene)
        parcel.writeTypedList(codiciCategorieAteco)
        parcel.writeValue(idBenePVP)
    }

    /**
     * Returns 0 because no property carries a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android's
     * Parcelable unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<Bene> {
        override fun createFromParcel(parcel: Parcel): Bene = Bene(parcel)
        override fun newArray(size: Int): Array<Bene?> = arrayOfNulls(size)
    }

    val indirizzoCompleto: String
        get() {
            // "-" is returned only when all three parts are null or empty. Any single non-empty
            // part switches to the formatted branch.
            return if (indirizzo.isNullOrEmpty() && comune.isNullOrEmpty() && siglaProvincia.isNullOrEmpty()) {
                "-"
            } else {
                // Missing parts become empty strings but their separating spaces stay. For
                // example, indirizzo "Via Roma 1", comune null and siglaProvincia "mi" give "Via
                // Roma 1  (MI)". An empty, non-null siglaProvincia still produces "()".
                String.format(
                    "%s %s %s",
                    indirizzo ?: "",
                    comune ?: "",
                    siglaProvincia?.let { "(${it.uppercase()})" } ?: ""
                )
            }
        }

    val modalitaDiConsegna: String
        get() {
            // Looks up the first helper item whose id equals idModalitaConsegna. It yields "-"
            // when no item matches or the matched item has a null descrizione.
            return TipologiaConsegnaHelper.items
                .firstOrNull { it.idTipologiaConsegna == idModalitaConsegna }
                ?.descrizione ?: "-"
        }
}
