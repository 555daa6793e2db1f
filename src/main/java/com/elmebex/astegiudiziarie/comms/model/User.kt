/*
 * Parcelable the same way as Lotto: the whole object goes into the parcel as one Gson JSON string.
 * The nested profile, devices, favourites and saved searches therefore need no parcel code. The
 * var fields let the app change the password, the mail flag, tokens and lists after loading. Since
 * the whole object is serialised, those changes are in the next parcel.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** The account as the server returns it, with its profile, favourites, saved searches and devices. */
data class User(
    val idUser: Long? = null,
    val globalID: String? = null,
    val username: String? = null,
    var password: String? = null,
    val email: String? = null,
    val emailConfirmed: Boolean? = null,
    var notificheMail: Boolean? = null,
    var tokens: List<Token>? = null,
    var devices: MutableList<UserDevice>? = null,
    var ricercheSalvate: List<RicercaSalvata>? = null,
    var astePreferite: List<AstaPreferita>? = null,
    val userInfo: UserInfo? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User = Gson().fromJson(parcel.readString(), User::class.java)

        override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
    }
}
