/*
 * A subject of the procedure, made Parcelable by hand. The Parcel constructor reads the eight
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

/** A subject of the procedure (judge, delegate, custodian ...) with its contacts. */
data class Soggetti(
    val tipo: String? = null,
    val denominazione: String? = null,
    val procedeOpVendita: Boolean? = null,
    val soggVisitaBene: Boolean? = null,
    val cellulare: String? = null,
    val telefono: String? = null,
    val fax: String? = null,
    val email: String? = null
) : Parcelable {
    /**
     * The two Booleans use readValue with a cast, because a nullable Boolean has no typed reader.
     * The as? cast turns anything else into null. A field added to one side only shifts every
     * later read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString())

    /**
     * writeValue puts a type tag before each Boolean, which readValue uses on the way back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tipo)
        parcel.writeString(denominazione)
        parcel.writeValue(procedeOpVendita)
        parcel.writeValue(soggVisitaBene)
        parcel.writeString(cellulare)
        parcel.writeString(telefono)
        parcel.writeString(fax)
        parcel.writeString(email)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Soggetti> {
        override fun createFromParcel(parcel: Parcel) = Soggetti(parcel)

        override fun newArray(size: Int): Array<Soggetti?> = arrayOfNulls(size)
    }
}
