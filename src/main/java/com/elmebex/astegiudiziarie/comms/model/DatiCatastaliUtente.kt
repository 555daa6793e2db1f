/*
 * Bundles an optional User with an optional remember-me flag so both can travel in one Parcel. The
 * constructor reads in writeToParcel's order, with the User written and restored through its own
 * Parcelable support.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class DatiCatastaliUtente (
    val user: User? = null,
    val rememberMe: Boolean? = null
):Parcelable {
    /**
     * The flag goes through readValue so that a null written on one side reads back as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(User::class.java.classLoader),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Forwards the caller's flags to the nested User write.
        parcel.writeParcelable(user, flags)
        parcel.writeValue(rememberMe)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DatiCatastaliUtente> {
        override fun createFromParcel(parcel: Parcel): DatiCatastaliUtente {
            return DatiCatastaliUtente(parcel)
        }

        override fun newArray(size: Int): Array<DatiCatastaliUtente?> {
            return arrayOfNulls(size)
        }
    }

}
