/*
 * Holds four optional fields and makes them Parcelable so they can pass through a Parcel. The
 * parcel constructor must read the fields in the same order that writeToParcel writes them.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class Rito(
    val idRito: Long? = null,
    val descrizione: String? = null,
    val codice: String? = null,
    val idRegistro: Long? = null,
) : Parcelable {
    /**
     * The nullable Longs go through readValue, which reads the type tag that writeValue wrote, so
     * a null id comes back as null rather than zero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idRito)
        parcel.writeString(descrizione)
        parcel.writeString(codice)
        parcel.writeValue(idRegistro)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Rito> {
        override fun createFromParcel(parcel: Parcel): Rito {
            return Rito(parcel)
        }

        override fun newArray(size: Int): Array<Rito?> {
            return arrayOfNulls(size)
        }
    }

}
