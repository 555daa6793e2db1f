/*
 * Immutable user-category record made Parcelable so it can be passed between Android components.
 * The Parcel constructor must read the three fields in the same order that writeToParcel writes
 * them.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class CategoriaUtente(
    val id: Long,
    val descrizione: String,
    val descrizioneBreve: String
): Parcelable {
    /**
     * Reads id first, then the two strings, mirroring writeToParcel. The non-null asserts throw
     * NullPointerException if a string slot was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(descrizione)
        parcel.writeString(descrizioneBreve)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoriaUtente> {
        override fun createFromParcel(parcel: Parcel): CategoriaUtente {
            return CategoriaUtente(parcel)
        }

        override fun newArray(size: Int): Array<CategoriaUtente?> {
            return arrayOfNulls(size)
        }
    }
}
