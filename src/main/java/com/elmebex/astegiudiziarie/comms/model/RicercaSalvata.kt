/*
 * Holds a user's saved search, with its description, string timestamps, search parameters kept as
 * one JSON string and an email notification flag. It is Parcelable, and equality looks only at its
 * two ids.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class RicercaSalvata(val idRicercaSalvata:Long?=null,
                          val idUser:Long?=null,
                          var descrizione:String="",
                          val dataInserimento:String?=null,
                          var dataUltimaVisualizzazione:String?=null,
                          val jsonParameters:String?=null,
                          var notificheMail:Boolean=true) : Parcelable {

    /**
     * descrizione is always written from a non-null String, so the !! holds for parcels produced
     * by writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte()) {
    }

    /**
     * This replaces the data class equality over all fields. Records with id 5 and user 7 are
     * equal even when their descriptions, dates or flags differ. Two records whose ids are both
     * null are also equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RicercaSalvata

        if (idRicercaSalvata != other.idRicercaSalvata) return false
        if (idUser != other.idUser) return false

        return true
    }

    /**
     * Combines the same two ids that equals uses, so it stays consistent with it. For id 5 and
     * user 7 the result is 31*5+7 = 162. Null ids count as 0.
     */
    override fun hashCode(): Int {
        var result = idRicercaSalvata?.hashCode() ?: 0
        result = 31 * result + (idUser?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idRicercaSalvata)
        parcel.writeValue(idUser)
        parcel.writeString(descrizione)
        parcel.writeString(dataInserimento)
        parcel.writeString(dataUltimaVisualizzazione)
        parcel.writeString(jsonParameters)
        parcel.writeByte(if (notificheMail) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RicercaSalvata> {
        override fun createFromParcel(parcel: Parcel): RicercaSalvata {
            return RicercaSalvata(parcel)
        }

        override fun newArray(size: Int): Array<RicercaSalvata?> {
            return arrayOfNulls(size)
        }
    }
}
