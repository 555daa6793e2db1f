/*
 * Holds a region record with capitalized JSON keys and Parcelable support, and it is nested inside
 * Provincia. The three fields are written in the order idRegione, descrizione, sigla, and the
 * Parcel constructor must read them back in that exact order.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Regione(@SerializedName("IdRegione") val idRegione:Long?=null,
                   @SerializedName("Descrizione") val descrizione:String?=null,
                   @SerializedName("Sigla") val sigla:String?=null) : Parcelable {
    /**
     * readValue paired with as? Long keeps a null idRegione null instead of turning it into zero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idRegione)
        parcel.writeString(descrizione)
        parcel.writeString(sigla)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Regione> {
        override fun createFromParcel(parcel: Parcel): Regione {
            return Regione(parcel)
        }

        override fun newArray(size: Int): Array<Regione?> {
            return arrayOfNulls(size)
        }
    }
}
