/*
 * Wraps one nullable string, turns it into a display label and parcels it as that single string.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class Sesso(
    var value: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Matching ignores case, so "m" gives "Maschio". A null value or any other text, such as "X",
     * gives an empty string.
     */
    override fun toString(): String {
        return when {
            value.equals("M", true) -> "Maschio"
            value.equals("F", true) -> "Femmina"
            else -> ""
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<Sesso> {


        override fun createFromParcel(parcel: Parcel): Sesso {
            return Sesso(parcel)
        }

        override fun newArray(size: Int): Array<Sesso?> {
            return arrayOfNulls(size)
        }
    }
}
