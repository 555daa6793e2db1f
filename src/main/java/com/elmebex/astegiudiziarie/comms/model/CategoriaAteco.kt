/*
 * Carries a category made of an id, a description and a code as a Parcelable. Its Parcel
 * constructor reads the three fields in the same order writeToParcel writes them.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class CategoriaAteco(
    val idCategoriaMerceologicaAteco: Long? = null,
    val descrizione: String? = null,
    val codice: String? = null
) : Parcelable {
    /**
     * A null id survives because writeValue and readValue tag the value's type. Keep this order
     * matched with writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idCategoriaMerceologicaAteco)
        parcel.writeString(descrizione)
        parcel.writeString(codice)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CategoriaAteco> {
        override fun createFromParcel(parcel: Parcel): CategoriaAteco {
            return CategoriaAteco(parcel)
        }

        override fun newArray(size: Int): Array<CategoriaAteco?> {
            return arrayOfNulls(size)
        }
    }
}
