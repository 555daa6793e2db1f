/*
 * Holds an optional id and description read by Gson from either capitalized or lowercase keys.
 * With Gson's default behavior, serialization writes the capitalized names. The Parcel constructor
 * reads values in the order writeToParcel writes them, and equality, hashing and toString cover
 * both fields.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class IdAndDescription (
  @SerializedName(value = "Id", alternate = ["id"]) val id: Long? = null,
  @SerializedName(value = "Description", alternate = ["description"]) val description: String? = null
) : Parcelable {
  /**
   * A null id survives the round trip because writeValue tags it and the safe cast keeps it null.
   */
  constructor(parcel: Parcel) : this(
          parcel.readValue(Long::class.java.classLoader) as? Long,
          parcel.readString()) {
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IdAndDescription) return false

    if (id != other.id) return false
    if (description != other.description) return false

    return true
  }

  /**
   * Null fields add 0, so an instance with both fields null hashes to 0.
   */
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (description?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "IdAndDescription(id=$id, description=$description)"
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeValue(id)
    parcel.writeString(description)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Exposed as the static CREATOR field that Android uses to rebuild instances.
   */
  companion object CREATOR : Parcelable.Creator<IdAndDescription> {
    override fun createFromParcel(parcel: Parcel): IdAndDescription {
      return IdAndDescription(parcel)
    }

    override fun newArray(size: Int): Array<IdAndDescription?> {
      return arrayOfNulls(size)
    }
  }


}
