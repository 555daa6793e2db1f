/*
 * Describes an attachment that can be passed between Android components through a Parcel and can
 * build its server URLs. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. equals and hashCode are overridden together over the same five
 * fields.
 */
package com.elmebex.astegiudiziarie.comms.model

import app.network.AppConstants
import android.os.Parcel
import android.os.Parcelable

data class Allegato(
    val tipologia: Tipologia? = null,
    val nomeFile: String? = null,
    val size: Long? = null,
    val path: String? = null,
    var nota: String? = null,
    val isVisible: Boolean? = null
) : Parcelable {
    /**
     * Reads tipologia, nomeFile, size, path, nota, isVisible in the order writeToParcel writes
     * them, so a change on either side must be mirrored on the other or the fields shift.
     * readValue gives back the boxed value or null, so a null size or isVisible survives the round
     * trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readSerializable() as Tipologia?,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    ) {
    }

    companion object CREATOR : Parcelable.Creator<Allegato> {
        override fun createFromParcel(parcel: Parcel): Allegato {
            return Allegato(parcel)
        }

        override fun newArray(size: Int): Array<Allegato?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Appends /Allegato/<nomeFile>/<lottoId> to the result of AppConstants.serverUrl. A null
     * lottoId becomes the text "null" because toString is called on the nullable Long, and a null
     * nomeFile is formatted as "null" as well.
     */
    fun getPictureUrl(lottoId: Long?): String {
        return String.format(AppConstants.serverUrl("https://portal.example") + "/Allegato/%s/%s", nomeFile, lottoId.toString())
    }

    /**
     * Recomputed on every read. It is like getPictureUrl but has no lot segment, so nomeFile
     * "a.pdf" gives <serverUrl>/Allegato/a.pdf.
     */
    val filePath: String
        get() = String.format("%s/Allegato/%s", "" +
                AppConstants.serverUrl("https://www.portal.example"), nomeFile)

    // isVisible is not part of the identity of an attachment
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Allegato

        if (tipologia != other.tipologia) return false
        if (nomeFile != other.nomeFile) return false
        if (size != other.size) return false
        if (path != other.path) return false
        if (nota != other.nota) return false

        return true
    }

    /**
     * Uses the same five fields as equals, so equal attachments hash alike. Each null field counts
     * as 0.
     */
    override fun hashCode(): Int {
        var result = tipologia?.hashCode() ?: 0
        result = 31 * result + (nomeFile?.hashCode() ?: 0)
        result = 31 * result + (size?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + (nota?.hashCode() ?: 0)
        return result
    }

    /**
     * Must stay in step with the Parcel constructor. writeValue tags nulls, so size and isVisible
     * can be read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(tipologia)
        parcel.writeString(nomeFile)
        parcel.writeValue(size)
        parcel.writeString(path)
        parcel.writeString(nota)
        parcel.writeValue(isVisible)
    }

    override fun describeContents(): Int {
        return 0
    }
}
