/*
 * Holds a lot's fields with its goods and attachments. Parcelable works by writing the whole
 * object to the parcel as one Gson JSON string and parsing it back, so the nested Bene and
 * Allegato lists need no parcel code of their own.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** The lot of a detail sheet: its goods and attachments. */
data class Lotto(
    val id: Long? = null,
    val idAsta: Long? = null,
    val numeroLotto: String? = null,
    val idTipologia: Long? = null,
    val tipologia: String? = null,
    val categoria: String? = null,
    val descrizione: String? = null,
    val indirizzo: String? = null,
    val comune: String? = null,
    val siglaProvincia: String? = null,
    val visitabile: Boolean? = null,
    val contentId: String? = null,
    val beni: List<Bene>? = null,
    val allegati: List<Allegato>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Lotto> {
        /**
         * A field added to the class round-trips with no change here, as long as Gson can map it.
         */
        override fun createFromParcel(parcel: Parcel): Lotto = Gson().fromJson(parcel.readString(), Lotto::class.java)

        override fun newArray(size: Int): Array<Lotto?> = arrayOfNulls(size)
    }
}
