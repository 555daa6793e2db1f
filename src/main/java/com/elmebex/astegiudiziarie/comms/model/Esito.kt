/*
 * Maps a Gson object with keys "ID", "Descrizione" and "Sigla" into a required id and two optional
 * strings, and passes it through Parcels. Equality, hashing and parceling all read the id through
 * the ID getter, which returns the same value.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Esito (
    @SerializedName("ID") val id: Long,
    @SerializedName("Descrizione") val descrizione:String? = null,
    @SerializedName("Sigla") val sigla: String? = null
):Parcelable{
    /**
     * Read-only alias that returns id unchanged.
     */
    val ID: Long get() = id

    /**
     * The plain cast requires a non-null Long here, which holds because writeToParcel always
     * writes the non-null id first.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Long::class.java.classLoader) as Long,
            parcel.readString(),
            parcel.readString()) {
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Esito) return false

        if (ID != other.ID) return false
        if (descrizione != other.descrizione) return false
        if (sigla != other.sigla) return false

        return true
    }

    /**
     * With id 5 and both strings null, this gives 31 * (31 * 5 + 0) + 0 = 4805.
     */
    override fun hashCode(): Int {
        var result = ID.hashCode()
        result = 31 * result + (descrizione?.hashCode() ?: 0)
        result = 31 * result + (sigla?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Esito(ID=$id, Descrizione=$descrizione, Sigla=$sigla)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(ID)
        parcel.writeString(descrizione)
        parcel.writeString(sigla)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Esito> {
        override fun createFromParcel(parcel: Parcel): Esito {
            return Esito(parcel)
        }

        override fun newArray(size: Int): Array<Esito?> {
            return arrayOfNulls(size)
        }
    }


}
