/*
 * Holds one sale record, mapped from JSON by Gson, with its prices, dates, location, offer rules
 * and outcome, and lets it travel between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, because values are
 * read back by position with no keys. The CREATOR companion rebuilds instances from a Parcel. Two
 * computed properties decide whether a button is shown and which label it has.
 */
package com.elmebex.astegiudiziarie.comms.model

import com.elmebex.astegiudiziarie.R

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.elmebex.astegiudiziarie.OIApplication

import java.text.SimpleDateFormat

/**
 * Every field is nullable with a null default except esito, which callers must always supply; only
 * semaforo has its JSON key overridden, so the other fields bind by their own names.
 */
data class Vendita(
    val prezzoBase: Float? = null,
    val prezzoCorrente: Float? = null,
    val prezzoRiferimento: String? = null,
    val valoreStima: Float? = null,
    val dataVendita: String? = null,
    val dataUdienza: String? = null,
    val dataInizioPubblicazione: String? = null,
    val dataFinePubblicazione: String? = null,
    val dataProssimaPubblicazione: String? = null,
    val prossimoIdLotto: String? = null,
    val idTipoVendita: Long? = null,
    val tipoVendita: String? = null,
    val idModalitaVendita: Long? = null,
    val modalitaVendita: String? = null,
    val comuneVendita: String? = null,
    val indirizzoVendita: String? = null,
    val CAPVendita: String? = null,
    val luogoVendita: String? = null,
    val referenteVendita: String? = null,
    val rilancioMinimo: Float? = null,
    val offertaMinima: Float? = null,
    val depositoCauzionale: String? = null,
    val depositoContoSpese: String? = null,
    val luogoPresentazioneOfferte: String? = null,
    val indirizzoPresentazioneOfferte: String? = null,
    val terminePresentazioneDomande: String? = null,
    val dataInizioCauzione: String? = null,
    val dataFineCauzione: String? = null,
    val orarioPresentazioneDomande: String? = null,
    val venditaTelematica: Boolean? = null,
    val idVenditaTelematicaAT: Long? = null,
    val dataInizioGara: String? = null,
    val dataFineGara: String? = null,
    val esito: Esito,
    val prezzoAggiudicazione: String? = null,
    val periodoPubblicazione: String? = null,
    val dataVenditaCalculated: String? = null,
    val prolungamentoGara: Boolean? = null,
    @SerializedName("Semaforo") val semaforo: Semaforo? = null

): Parcelable {
    // Numbers and booleans are read with readValue and a safe cast, so a null written by
    // writeValue comes back as null. The !! on esito holds because the primary constructor never
    // allows a null esito to be written.
    constructor(parcel: Parcel) : this(
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readString(),
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(Esito::class.java.classLoader)!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
            parcel.readParcelable(Semaforo::class.java.classLoader)) {
    }

    // Without an idVenditaTelematicaAT the result is false at once; otherwise see the condition
    // below.
    val showATButton: Boolean
        get() = idVenditaTelematicaAT?.let {
            // Elvis binds tighter than && and !=, so this reads as (venditaTelematica ?: false) &&
            // the ID checks. For example, with venditaTelematica true and esito.ID 5 the result is
            // false, and with a null venditaTelematica it is also false.
            venditaTelematica?: false && esito.ID != 4L && esito.ID != 5L && esito.ID != 10L
        }?: false


    val astaTelematicaButtontitle: String
    get() {
        return try {
            // The pattern has no explicit time zone, so the device default is used. A string that
            // does not match makes parse throw, and the catch below turns that into the fallback
            // label.
            val format = SimpleDateFormat("yyyy-MM-dd'T'H:m:s")
            val dataInizioCauzioneMills = dataInizioCauzione?.let { format.parse(it).time }
            val dataFineCauzioneMills = dataFineCauzione?.let { format.parse(it).time }
            // The condition is true when a start date exists and lies in the future, or when the
            // end date is missing (it defaults to 0) or already past. With no dates at all, the
            // first part is false and 0 <= now makes the whole condition true.
            val currentTimeMillis = System.currentTimeMillis()

            (dataInizioCauzione != null && (dataInizioCauzioneMills?: (currentTimeMillis + 10000)) > currentTimeMillis
                    || (dataFineCauzioneMills?: 0L) <= currentTimeMillis).let {
                // Both outcomes currently show the same label
                if (it) {
                    // The label comes from the application context, so it follows the device
                    // locale.
                    OIApplication.appContext().getString(R.string.vai_ad_astetelematiche_dot_it)
                } else {
                    OIApplication.appContext().getString(R.string.vai_ad_astetelematiche_dot_it)
                }
            }

        } catch (e: Exception) {
            // This fallback matches both branches, so a parse failure does not change what the
            // user sees.
            OIApplication.appContext().getString(R.string.vai_ad_astetelematiche_dot_it)
        }
    }

    // Any field added or moved here needs the same change at the same position in the Parcel
    // constructor, or every later value is read into the wrong field.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(prezzoBase)
        parcel.writeValue(prezzoCorrente)
        parcel.writeString(prezzoRiferimento)
        parcel.writeValue(valoreStima)
        parcel.writeString(dataVendita)
        parcel.writeString(dataUdienza)
        parcel.writeString(dataInizioPubblicazione)
        parcel.writeString(dataFinePubblicazione)
        parcel.writeString(dataProssimaPubblicazione)
        parcel.writeString(prossimoIdLotto)
        parcel.writeValue(idTipoVendita)
        parcel.writeString(tipoVendita)
        parcel.writeValue(idModalitaVendita)
        parcel.writeString(modalitaVendita)
        parcel.writeString(comuneVendita)
        parcel.writeString(indirizzoVendita)
        parcel.writeString(CAPVendita)
        parcel.writeString(luogoVendita)
        parcel.writeString(referenteVendita)
        parcel.writeValue(rilancioMinimo)
        parcel.writeValue(offertaMinima)
        parcel.writeString(depositoCauzionale)
        parcel.writeString(depositoContoSpese)
        parcel.writeString(luogoPresentazioneOfferte)
        parcel.writeString(indirizzoPresentazioneOfferte)
        parcel.writeString(terminePresentazioneDomande)
        parcel.writeString(dataInizioCauzione)
        parcel.writeString(dataFineCauzione)
        parcel.writeString(orarioPresentazioneDomande)
        parcel.writeValue(venditaTelematica)
        parcel.writeValue(idVenditaTelematicaAT)
        parcel.writeString(dataInizioGara)
        parcel.writeString(dataFineGara)
        // flags is passed through so that nested Parcelables get the same write context.
        parcel.writeParcelable(esito, flags)
        parcel.writeString(prezzoAggiudicazione)
        parcel.writeString(periodoPubblicazione)
        parcel.writeString(dataVenditaCalculated)
        parcel.writeValue(prolungamentoGara)
        // semaforo may be null here; writeParcelable records that, and readParcelable on the read
        // side returns null.
        parcel.writeParcelable(semaforo, flags)
    }

    // The value 0 means no file descriptors are among the contents.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which is what the
    // Android Parcelable machinery looks up.
    companion object CREATOR : Parcelable.Creator<Vendita> {
        override fun createFromParcel(parcel: Parcel): Vendita {
            return Vendita(parcel)
        }

        /**
         * The slots start as null; the framework fills them when it unparcels an array.
         */
        override fun newArray(size: Int): Array<Vendita?> {
            return arrayOfNulls(size)
        }
    }
}
