/*
 * Holds an optional id and four optional strings and makes them Parcelable by writing and reading
 * them in one fixed order.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

// Modello Semaforo
data class Semaforo(
    val id: Long? = null,
    val descrizione: String? = null,
    val cssClass: String? = null,
    val resourceName: String? = null,
    val color: String? = null
) : Parcelable {
    /**
     * The id uses readValue so that a null written by writeValue comes back null. The four strings
     * follow in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(descrizione)
        parcel.writeString(cssClass)
        parcel.writeString(resourceName)
        parcel.writeString(color)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Semaforo> {
        override fun createFromParcel(parcel: Parcel): Semaforo {
            return Semaforo(parcel)
        }

        override fun newArray(size: Int): Array<Semaforo?> {
            return arrayOfNulls(size)
        }
    }

}
