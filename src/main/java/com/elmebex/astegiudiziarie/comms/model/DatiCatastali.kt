/*
 * Holds a record of nullable text fields plus an optional Long id and two optional Floats, and
 * carries it across Android Parcels. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so adding, removing or reordering a property means changing both, and
 * also equals and hashCode, which compare every property by hand. toString builds a readable label
 * that leaves out null fields.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class DatiCatastali(
        val idBene:Long? = null,
        val sezione: String? = null,
        val foglio: String? = null,
        val particella: String? = null,
        val subparticella: String? = null,
        val subalterno: String? = null,
        val subalterno2: String? = null,
        val graffato: String? = null,
        val note: String? = null,
        val vani: Float? = null,
        val superficie: Float? = null
) : Parcelable{
    /**
     * Long and Float go through readValue because writeValue stores a type tag, so a null written
     * on one side comes back as null here; the safe cast turns that null into a null property
     * instead of throwing.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float) {
    }

    /**
     * Write order must match the Parcel constructor field for field, or values land in the wrong
     * properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idBene)
        parcel.writeString(sezione)
        parcel.writeString(foglio)
        parcel.writeString(particella)
        parcel.writeString(subparticella)
        parcel.writeString(subalterno)
        parcel.writeString(subalterno2)
        parcel.writeString(graffato)
        parcel.writeString(note)
        parcel.writeValue(vani)
        parcel.writeValue(superficie)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field-by-field equality; the Float fields compare by value, and two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DatiCatastali) return false

        if (idBene != other.idBene) return false
        if (sezione != other.sezione) return false
        if (foglio != other.foglio) return false
        if (particella != other.particella) return false
        if (subparticella != other.subparticella) return false
        if (subalterno != other.subalterno) return false
        if (subalterno2 != other.subalterno2) return false
        if (graffato != other.graffato) return false
        if (note != other.note) return false
        if (vani != other.vani) return false
        if (superficie != other.superficie) return false

        return true
    }

    /**
     * Combines each field's hash with the multiplier 31, a null field adding 0, so an instance
     * with every field null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = idBene?.hashCode() ?: 0
        result = 31 * result + (sezione?.hashCode() ?: 0)
        result = 31 * result + (foglio?.hashCode() ?: 0)
        result = 31 * result + (particella?.hashCode() ?: 0)
        result = 31 * result + (subparticella?.hashCode() ?: 0)
        result = 31 * result + (subalterno?.hashCode() ?: 0)
        result = 31 * result + (subalterno2?.hashCode() ?: 0)
        result = 31 * result + (graffato?.hashCode() ?: 0)
        result = 31 * result + (note?.hashCode() ?: 0)
        result = 31 * result + (vani?.hashCode() ?: 0)
        result = 31 * result + (superficie?.hashCode() ?: 0)
        return result
    }

    /**
     * Each field becomes an empty piece when null, and every piece after the section carries its
     * own leading ", " separator.
     */
    override fun toString(): String {
        val sezioneString = this.sezione?.let { "Sezione: $it" } ?: ""
        val foglioString = this.foglio?.let { ", Foglio: $it" } ?: ""
        val particellaString = this.particella?.let { ", Particella: $it" } ?: ""
        val subparticellaString = this.subparticella?.let { ", Subparticella: $it" } ?: ""
        val subalternoString = this.subalterno?.let { ", Subalterno: $it" } ?: ""
        val subalterno2String = this.subalterno2?.let { ", Subalterno2: $it" } ?: ""
        val graffato = this.graffato?.let { ", Graffato: $it" } ?: ""
        val vani = this.vani?.let { ", Vani: $it" } ?: ""
        val superficie = this.superficie?.let { ", Superficie: $it" } ?: ""
        val note = this.note?.let { ", Note: $it" } ?: ""
        // Example: section "A" and foglio "1" with the rest null start the result with "Sezione: A
        // , Foglio: 1", followed by the spaces that join the empty pieces.
        return "$sezioneString $foglioString $particellaString $subparticellaString $subalternoString $subalterno2String $graffato $vani $superficie " + "$note ".trim().removeSuffix(", ")
    }

    /**
     * Android looks up a static CREATOR field to rebuild Parcelables, and naming the companion
     * CREATOR exposes it as that field.
     */
    companion object CREATOR : Parcelable.Creator<DatiCatastali> {
        override fun createFromParcel(parcel: Parcel): DatiCatastali {
            return DatiCatastali(parcel)
        }

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<DatiCatastali?> {
            return arrayOfNulls(size)
        }
    }


}
