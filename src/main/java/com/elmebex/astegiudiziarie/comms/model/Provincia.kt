/*
 * Holds a province record that Gson fills from JSON and that Android passes between components as
 * a Parcelable. Keys with a SerializedName use that capitalized name, and the other fields use
 * their property names. writeToParcel writes the fields in a fixed order and the Parcel
 * constructor reads them back in that same order, so both must change together. The nested Regione
 * and the Comune list go through their own Parcelable code.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Provincia(val idProvincia:Long?=null,
                @SerializedName("Descrizione")
                val descrizione:String?=null,
                @SerializedName("Sigla")
                val sigla:String?=null,
                val latitudine:Double?=null,
                val longitudine:Double?=null,
                val idRegione:Long?=null,
                @SerializedName("Regione")
                val regione: Regione?=null,
                @SerializedName("Priority")
                val priority:Long?=null,
                @SerializedName("Comuni")
                val comuni:List<Comune>?=null
) : Parcelable {
    /**
     * Each readValue result is cast with as? Long or as? Double, so a field written as null comes
     * back as null rather than as zero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readParcelable(Regione::class.java.classLoader),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.createTypedArrayList(Comune)) {
    }

    /**
     * writeValue stores a type tag with each value, which lets nullable numbers round-trip as
     * null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idProvincia)
        parcel.writeString(descrizione)
        parcel.writeString(sigla)
        parcel.writeValue(latitudine)
        parcel.writeValue(longitudine)
        parcel.writeValue(idRegione)
        parcel.writeParcelable(regione, flags)
        parcel.writeValue(priority)
        // A null comuni list is written as a null marker, and createTypedArrayList turns it back
        // into null.
        parcel.writeTypedList(comuni)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field that Android looks up to rebuild
     * Provincia instances.
     */
    companion object CREATOR : Parcelable.Creator<Provincia> {
        override fun createFromParcel(parcel: Parcel): Provincia {
            return Provincia(parcel)
        }

        override fun newArray(size: Int): Array<Provincia?> {
            return arrayOfNulls(size)
        }
    }
}
