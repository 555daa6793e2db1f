package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class Regione(val IdRegione:Long?=null,
                   val Descrizione:String?=null,
                   val Sigla:String?=null) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(IdRegione)
        parcel.writeString(Descrizione)
        parcel.writeString(Sigla)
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
