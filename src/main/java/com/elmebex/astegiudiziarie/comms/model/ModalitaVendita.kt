/*
 * Pairs an id with a description as a Parcelable value. writeToParcel and the Parcel constructor
 * both use the order id then description, and CREATOR rebuilds instances from a Parcel. Equality
 * and the hash both read both fields.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

class ModalitaVendita() : Parcelable {

    var ID: Long? = null
    var Descrizione: String? = null

    constructor(parcel: Parcel) : this() {
        ID = parcel.readValue(Long::class.java.classLoader) as? Long
        Descrizione = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(ID)
        parcel.writeString(Descrizione)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ModalitaVendita

        if (ID != other.ID) return false
        if (Descrizione != other.Descrizione) return false

        return true
    }

    /**
     * Combines the two fields with multiplier 31, counting null as 0: ID 2 with a null Descrizione
     * gives 31*2+0 = 62.
     */
    override fun hashCode(): Int {
        var result = ID?.hashCode() ?: 0
        result = 31 * result + (Descrizione?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ModalitaVendita(ID=$ID, Descrizione=$Descrizione)"
    }

    companion object CREATOR : Parcelable.Creator<ModalitaVendita> {
        override fun createFromParcel(parcel: Parcel): ModalitaVendita {
            return ModalitaVendita(parcel)
        }

        override fun newArray(size: Int): Array<ModalitaVendita?> {
            return arrayOfNulls(size)
        }
    }

}
