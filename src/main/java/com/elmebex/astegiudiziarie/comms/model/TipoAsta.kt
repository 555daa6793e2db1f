/*
 * Holds one auction type as built by Gson from JSON, each property taken from the key in its
 * SerializedName annotation, and lets it travel through Android parcels. writeToParcel and the
 * parcel constructor must handle the same fields in the same order, because a parcel carries no
 * field names. CREATOR is what Android calls to rebuild instances and arrays.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TipoAsta(
    @SerializedName("ID") val id: Long? = null,
    @SerializedName("Descrizione") val descrizione: String? = null,
    @SerializedName("TipoEsecuzione") val tipoEsecuzione: TipoEsecuzione? = null,
    @SerializedName("Sigla") val sigla: String? = null,
    @SerializedName("SiglaDoc") val siglaDoc: String? = null,
    @SerializedName("SiglaTipoGiudice") val siglaTipoGiudice: String? = null,
    @SerializedName("EF") val ef: String? = null,
    @SerializedName("SiglaRA") val siglaRA: String? = null,
    @SerializedName("IDFunzioneDelegato") val idFunzioneDelegato: Long? = null,
    @SerializedName("SezioneTribunale") val sezioneTribunale: String? = null,
    @SerializedName("Ordinamento") val ordinamento: Long? = null

) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them; a read out of step would
     * shift every value after it.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readParcelable(TipoEsecuzione::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue, unlike writeLong, records a type tag, so a null Long comes back as null
        // through readValue and the as? cast.
        parcel.writeValue(id)
        parcel.writeString(descrizione)
        // The nested object is rebuilt through TipoEsecuzione's own CREATOR, which readParcelable
        // finds with that class's loader.
        parcel.writeParcelable(tipoEsecuzione, flags)
        parcel.writeString(sigla)
        parcel.writeString(siglaDoc)
        parcel.writeString(siglaTipoGiudice)
        parcel.writeString(ef)
        parcel.writeString(siglaRA)
        parcel.writeValue(idFunzioneDelegato)
        parcel.writeString(sezioneTribunale)
        parcel.writeValue(ordinamento)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TipoAsta> {
        override fun createFromParcel(parcel: Parcel): TipoAsta {
            return TipoAsta(parcel)
        }

        override fun newArray(size: Int): Array<TipoAsta?> {
            return arrayOfNulls(size)
        }
    }

}
