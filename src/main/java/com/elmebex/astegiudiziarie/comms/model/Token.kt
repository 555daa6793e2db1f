/*
 * Token holds a user's token record and makes it Parcelable so it can travel between Android
 * components in a Bundle or Intent. writeToParcel and the Parcel constructor must handle the five
 * fields in the same order.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class Token (val idToken: Long? = null,
                  val idUser: Long? = null,
                  val token: String? = null,
                  val validFor: Long? = null,
                  val expireDate:String? = null): Parcelable {

    /**
     * Reads in the exact order writeToParcel writes. readValue gives back null for a written null,
     * so a missing Long stays null instead of becoming 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(idToken)
        parcel.writeValue(idUser)
        parcel.writeString(token)
        parcel.writeValue(validFor)
        parcel.writeString(expireDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Token> {
        override fun createFromParcel(parcel: Parcel): Token {
            return Token(parcel)
        }

        override fun newArray(size: Int): Array<Token?> {
            return arrayOfNulls(size)
        }
    }
}
