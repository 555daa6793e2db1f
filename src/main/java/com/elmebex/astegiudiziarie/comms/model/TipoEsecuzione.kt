/*
 * Parcelable type with no state: writeToParcel writes nothing and the parcel constructor reads
 * nothing, so a round trip yields a new empty instance, as when TipoAsta nests it in its own
 * parcel.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

class TipoEsecuzione() : Parcelable {
    constructor(parcel: Parcel) : this() {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TipoEsecuzione> {
        override fun createFromParcel(parcel: Parcel): TipoEsecuzione {
            return TipoEsecuzione(parcel)
        }

        override fun newArray(size: Int): Array<TipoEsecuzione?> {
            return arrayOfNulls(size)
        }
    }

}
