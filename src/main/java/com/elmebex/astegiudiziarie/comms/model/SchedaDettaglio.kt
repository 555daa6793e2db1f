/*
 * Groups nested detail models, flags, lists and strings into one Parcelable tree. writeToParcel
 * writes the constructor fields, then the separate miniPreview last, and the parcel constructor
 * reads them back in exactly that sequence. Nested models are written through their own
 * writeToParcel and rebuilt with their class loaders. Moving a field in one place without the
 * other shifts every later read.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class SchedaDettaglio(
    val procedura: Procedura? = null,
    val vendita: Vendita? = null,
    val lotto: Lotto? = null,
    val visitabile: Boolean? = null,
    val venditePrecedenti: List<VenditaPrecedente>? = null,
    val prossimeVendite: List<String>? = null,
    val eccezioni: String? = null,
    val noteDepositoCauzionale: String? = null,
    val xmlMinisterialePVP: String? = null,
    val viewButtonPrenotaAssistenza: Boolean = false,
): Parcelable {
    /**
     * Declared outside the primary constructor, so it is left out of equals, hashCode, toString
     * and copy, and a copied instance starts with it null.
     */
    var miniPreview: MiniPreview? = null

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Procedura::class.java.classLoader),
        parcel.readParcelable(Vendita::class.java.classLoader),
        parcel.readParcelable(Lotto::class.java.classLoader),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.createTypedArrayList(VenditaPrecedente),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
    ) {
        // Read after all constructor arguments because writeToParcel writes miniPreview last.
        miniPreview = parcel.readParcelable(MiniPreview::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(procedura, flags)
        parcel.writeParcelable(vendita, flags)
        parcel.writeParcelable(lotto, flags)
        // writeValue lets a null visitabile survive the round trip, unlike the single byte used
        // for the non-null flag below.
        parcel.writeValue(visitabile)
        parcel.writeTypedList(venditePrecedenti)
        parcel.writeStringList(prossimeVendite)
        parcel.writeString(eccezioni)
        parcel.writeString(noteDepositoCauzionale)
        parcel.writeString(xmlMinisterialePVP)
        parcel.writeByte(if (viewButtonPrenotaAssistenza) 1 else 0)
        parcel.writeParcelable(miniPreview, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SchedaDettaglio> {
        override fun createFromParcel(parcel: Parcel): SchedaDettaglio {
            return SchedaDettaglio(parcel)
        }

        override fun newArray(size: Int): Array<SchedaDettaglio?> {
            return arrayOfNulls(size)
        }
    }
}
