/*
 * Holds a favourite auction entry with its note, preview and push-notification flag, and writes it
 * to a Parcel and reads it back in one fixed field order.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class AstaPreferita(
    val idAstaPreferita: Long? = null,
    val idUser: Long? = null,
    val idAsta: Long? = null,
    val dataInserimento: String? = null,
    val dataUltimaVisualizzazione: String? = null,
    var nota: String = "",
    var miniPreview: MiniPreview? = null,
    var notifichePush : Boolean = true
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them. nota is non-null, so readString()!!
     * relies on writeToParcel never writing null for it. The push flag is restored from a single
     * byte, and any non-zero value means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readParcelable(MiniPreview::class.java.classLoader),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idAstaPreferita)
        parcel.writeValue(idUser)
        parcel.writeValue(idAsta)
        parcel.writeString(dataInserimento)
        parcel.writeString(dataUltimaVisualizzazione)
        parcel.writeString(nota)
        // Written as a nested Parcelable and read back with MiniPreview's class loader.
        parcel.writeParcelable(miniPreview, flags)
        // The Boolean is stored as one byte, 1 for true and 0 for false.
        parcel.writeByte(if (notifichePush) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AstaPreferita> {
        override fun createFromParcel(parcel: Parcel): AstaPreferita {
            return AstaPreferita(parcel)
        }

        override fun newArray(size: Int): Array<AstaPreferita?> {
            return arrayOfNulls(size)
        }
    }
}
