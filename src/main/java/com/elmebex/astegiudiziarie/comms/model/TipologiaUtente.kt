/*
 * Carries a user type's id and description through a Parcel: writeToParcel writes the long and
 * then the string, and the Parcel constructor, reached via CREATOR, reads them back in that same
 * order.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class TipologiaUtente(val Id: Long,
                           val Description: String): Parcelable {
    val description: String @JvmName("descriptionAlias") get() = Description

    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(Id)
        parcel.writeString(Description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TipologiaUtente> {
        override fun createFromParcel(parcel: Parcel): TipologiaUtente {
            return TipologiaUtente(parcel)
        }

        override fun newArray(size: Int): Array<TipologiaUtente?> {
            return arrayOfNulls(size)
        }
    }

}
