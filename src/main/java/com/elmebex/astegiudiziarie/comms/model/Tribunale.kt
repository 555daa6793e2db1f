/*
 * Tribunale is a mutable court record with eight nullable fields, exposed as plain Java fields
 * through @JvmField and made Parcelable by hand. writeToParcel and the Parcel constructor move the
 * same eight fields in the same order. equals, hashCode and toString also cover exactly those
 * eight. The type marker is left out of all of these, so it is local display state that resets
 * each time the object is unparcelled.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import constants.PreferenceKeys.ItemKind

class Tribunale() : Parcelable {

    @JvmField
    var descrizione: String? = null
    @JvmField
    var distretto : String? = null
    @JvmField
    var idDistretto: Long? = null
    @JvmField
    var idTribunale: Long? = null
    @JvmField
    var sigla: String? = null
    @JvmField
    var tipoUfficio: Int? = null
    @JvmField
    var codiceMinisteriale: String? = null
    @JvmField
    var urlWebSite: String? = null

    /**
     * Marked JVM transient and not written to the parcel, so a copy rebuilt by CREATOR always has
     * ItemKind.ITEM.
     */
    @Transient
    var type: ItemKind = ItemKind.ITEM

    /**
     * The read order here must mirror writeToParcel. Swapping two string reads would silently put
     * their values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        descrizione = parcel.readString()
        distretto = parcel.readString()
        idDistretto = parcel.readValue(Long::class.java.classLoader) as? Long
        idTribunale = parcel.readValue(Long::class.java.classLoader) as? Long
        sigla = parcel.readString()
        tipoUfficio = parcel.readValue(Int::class.java.classLoader) as? Int
        codiceMinisteriale = parcel.readString()
        urlWebSite = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<Tribunale> {
        override fun createFromParcel(parcel: Parcel): Tribunale {
            return Tribunale(parcel)
        }

        override fun newArray(size: Int): Array<Tribunale?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // Tribunale.
        if (other?.javaClass != javaClass) return false

        other as Tribunale

        if (descrizione != other.descrizione) return false
        if (distretto != other.distretto) return false
        if (idDistretto != other.idDistretto) return false
        if (idTribunale != other.idTribunale) return false
        if (sigla != other.sigla) return false
        if (tipoUfficio != other.tipoUfficio) return false
        if (codiceMinisteriale != other.codiceMinisteriale) return false
        if (urlWebSite != other.urlWebSite) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the fields with a multiplier of 31, using 0 for null. tipoUfficio adds its Int
        // value directly, so 7 adds 7 after the multiply.
        var result: Int = descrizione?.hashCode() ?: 0
        result = 31 * result + (distretto?.hashCode() ?: 0)
        result = 31 * result + (idDistretto?.hashCode() ?: 0)
        result = 31 * result + (idTribunale?.hashCode() ?: 0)
        result = 31 * result + (sigla?.hashCode() ?: 0)
        result = 31 * result + (tipoUfficio ?: 0)
        result = 31 * result + (codiceMinisteriale?.hashCode() ?: 0)
        result = 31 * result + (urlWebSite?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Tribunale(descrizione=$descrizione, distretto=$distretto, idDistretto=$idDistretto, idTribunale=$idTribunale, sigla=$sigla, tipoUfficio=$tipoUfficio, codiceMinisteriale=$codiceMinisteriale, urlWebSite=$urlWebSite)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(descrizione)
        parcel.writeString(distretto)
        // writeValue stores a type tag with the value, so a null Long comes back from the parcel
        // as null.
        parcel.writeValue(idDistretto)
        parcel.writeValue(idTribunale)
        parcel.writeString(sigla)
        parcel.writeValue(tipoUfficio)
        parcel.writeString(codiceMinisteriale)
        parcel.writeString(urlWebSite)
    }
}
