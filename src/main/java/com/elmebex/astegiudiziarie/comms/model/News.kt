/*
 * A news item from the news endpoint, made Parcelable by hand. The Parcel constructor reads the
 * fields in the same order that writeToParcel writes them.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class News(
    val titolo: String? = null,
    val descrizione: String? = null,
    val dataInserimento: String? = null,
    val visibile: Boolean? = null
) : Parcelable {
    /**
     * visibile goes through readValue and writeValue so that a null survives the parcel;
     * readString already keeps null strings. Reordering either side corrupts every parcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(titolo)
        parcel.writeString(descrizione)
        parcel.writeString(dataInserimento)
        parcel.writeValue(visibile)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<News> {
        override fun createFromParcel(parcel: Parcel) = News(parcel)

        override fun newArray(size: Int): Array<News?> = arrayOfNulls(size)
    }
}
