/*
 * Models a goods category with mutable public fields, passes it through a Parcel, and maps its id
 * to drawable resources for a plain icon and a highlighted icon. Identity rests on idCategoriaBene
 * alone, so two instances with the same id but different text are equal and share a hash.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

class CategoriaBene() : Parcelable {

    @JvmField
    var idCategoriaBene: Long? = null
    @JvmField
    var descrizione: String? = null
    @JvmField
    var codice: String? = null
    @JvmField
    var idTipologiaBene: String? = null

    /**
     * Fills the fields after the no-arg constructor has run, in the order writeToParcel writes
     * them.
     */
    constructor(parcel: Parcel) : this() {
        idCategoriaBene = parcel.readValue(Long::class.java.classLoader) as? Long
        descrizione = parcel.readString()
        codice = parcel.readString()
        idTipologiaBene = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idCategoriaBene)
        parcel.writeString(descrizione)
        parcel.writeString(codice)
        parcel.writeString(idTipologiaBene)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Categories are compared by id only
    override fun equals(other: Any?): Boolean {
        if (other !is CategoriaBene) return false
        return idCategoriaBene == other.idCategoriaBene
    }

    /**
     * Builds a resource name such as categorie_3_off for id 3 and looks it up among the app's
     * drawables. getIdentifier returns 0 when no such drawable exists, and a null id gives
     * categorie_null_off.
     */
    fun getIcon(context: Context):Int?{
        val drawableName = "categorie_" + idCategoriaBene + "_off"
        return context.resources.getIdentifier(drawableName, "drawable", context.packageName)

    }

    /**
     * Same lookup as getIdentifier above but with the _on suffix, for example categorie_3_on.
     */
    fun getHighlightedIcon(context: Context):Int?{
        val drawableName = "categorie_" + idCategoriaBene + "_on"
        return context.resources.getIdentifier(drawableName, "drawable", context.packageName)

    }

    companion object CREATOR : Parcelable.Creator<CategoriaBene> {
        override fun createFromParcel(parcel: Parcel): CategoriaBene {
            return CategoriaBene(parcel)
        }

        override fun newArray(size: Int): Array<CategoriaBene?> {
            return arrayOfNulls(size)
        }
    }

    // From the id alone, as equals compares, so equal categories hash alike.
    override fun hashCode(): Int {
        return idCategoriaBene?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "CategoriaBene(idCategoriaBene=$idCategoriaBene, descrizione=$descrizione, codice=$codice, idTipologiaBene=$idTipologiaBene)"
    }


}
