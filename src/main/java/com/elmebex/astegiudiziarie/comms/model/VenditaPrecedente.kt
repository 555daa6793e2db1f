/*
 * Describes a previous sale, with an optional type, date and base price plus a mutable selected
 * flag. It is Parcelable so it can be passed inside Android Bundles and Intents.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class VenditaPrecedente(
    val tipoVendita: String? = null,
    val dataVendita: Date? = null,
    val prezzoBase: Float? = null,
    var selected: Boolean = false): Parcelable
{
    // Reads the fields in the same order that writeToParcel writes them. The as? casts give null,
    // not an exception, when a value is absent or of another type.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readSerializable() as? Date,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tipoVendita)
        parcel.writeSerializable(dataVendita)
        parcel.writeValue(prezzoBase)
        // The flag is written as one byte, 1 or 0, and the constructor reads any nonzero byte as
        // true.
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VenditaPrecedente> {
        override fun createFromParcel(parcel: Parcel): VenditaPrecedente {
            return VenditaPrecedente(parcel)
        }

        override fun newArray(size: Int): Array<VenditaPrecedente?> {
            return arrayOfNulls(size)
        }
    }
}
