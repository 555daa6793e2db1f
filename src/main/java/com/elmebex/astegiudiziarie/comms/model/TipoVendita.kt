/*
 * Mutable Parcelable holder of an id, a description and a code, written to and read from a parcel
 * in the same order. Equality, hashing and the text form all use these three fields, so two
 * instances read from the same parcel data compare equal.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

class TipoVendita() : Parcelable {
    /**
     * JvmField exposes these as plain public Java fields with no getters or setters.
     */
    @JvmField var ID: Long? = null
    @JvmField var Descrizione: String? = null
    @JvmField var SiglaTV: String? = null

    constructor(parcel: Parcel) : this() {
        // The order must match writeToParcel; readValue returns null when a null ID was written.
        ID = parcel.readValue(Long::class.java.classLoader) as? Long
        Descrizione = parcel.readString()
        SiglaTV = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(ID)
        parcel.writeString(Descrizione)
        parcel.writeString(SiglaTV)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TipoVendita

        if (ID != other.ID) return false
        if (Descrizione != other.Descrizione) return false
        if (SiglaTV != other.SiglaTV) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field counts as 0, so with all three fields null the hash is 0, which agrees with
        // equals treating two nulls as equal.
        var result = ID?.hashCode() ?: 0
        result = 31 * result + (Descrizione?.hashCode() ?: 0)
        result = 31 * result + (SiglaTV?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TipoVendita(ID=$ID, Descrizione=$Descrizione, SiglaTV=$SiglaTV)"
    }

    companion object CREATOR : Parcelable.Creator<TipoVendita> {
        override fun createFromParcel(parcel: Parcel): TipoVendita {
            return TipoVendita(parcel)
        }

        override fun newArray(size: Int): Array<TipoVendita?> {
            return arrayOfNulls(size)
        }
    }
}
