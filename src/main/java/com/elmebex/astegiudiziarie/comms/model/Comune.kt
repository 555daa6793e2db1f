/*
 * Municipality record in which every field is optional, made Parcelable for passing between
 * Android components. Nullable numbers go through writeValue and readValue, which tag each value
 * with its type so a null survives the round trip. Strings use writeString and readString, which
 * carry null directly. The constructor and writeToParcel share a fixed twelve-slot order.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class Comune(
    val idComune: Long? = null,
    val descrizione: String? = null,
    val cap: String? = null,
    val idProvincia: Long? = null,
    val provincia: String? = null,
    val sigla: String? = null,
    val codiceCatastale: String? = null,
    val codiceIstat: String? = null,
    val zona: String? = null,
    val longitudine: Double? = null,
    val latitudine: Double? = null,
    val dataSoppressione: String? = null
): Parcelable {
    /**
     * Reads the slots in exactly the order writeToParcel writes them. The as? casts yield null
     * when a slot held null. If the order shifted, one field's value would be assigned to a
     * neighbouring field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString()
    )

    /**
     * This sequence is the wire format. Adding, removing or moving a field needs the same change
     * in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idComune)
        parcel.writeString(descrizione)
        parcel.writeString(cap)
        parcel.writeValue(idProvincia)
        parcel.writeString(provincia)
        parcel.writeString(sigla)
        parcel.writeString(codiceCatastale)
        parcel.writeString(codiceIstat)
        parcel.writeString(zona)
        parcel.writeValue(longitudine)
        parcel.writeValue(latitudine)
        parcel.writeString(dataSoppressione)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Comune> {
        override fun createFromParcel(parcel: Parcel): Comune {
            return Comune(parcel)
        }

        override fun newArray(size: Int): Array<Comune?> {
            return arrayOfNulls(size)
        }
    }
}
