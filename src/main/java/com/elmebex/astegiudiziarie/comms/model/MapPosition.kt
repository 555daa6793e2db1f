/*
 * Holds a map area as a north-west and a south-east corner, each kept as a nullable latitude and
 * longitude, and carries it between Android components through a Parcel. The Parcel constructor
 * and writeToParcel handle the four values in the same fixed order, so both must change together.
 * CREATOR is what the platform calls to rebuild an instance.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

class MapPosition() : Parcelable {
    @JvmField
    var latNW: Double? = null
    @JvmField
    var lonNW: Double? = null
    @JvmField
    var latSE: Double? = null
    @JvmField
    var lonSE: Double? = null

    /**
     * Reads back what writeToParcel wrote; readValue returns a boxed Double or null, so an unset
     * coordinate stays null after the round trip.
     */
    constructor(parcel: Parcel) : this() {
        latNW = parcel.readValue(Double::class.java.classLoader) as? Double
        lonNW = parcel.readValue(Double::class.java.classLoader) as? Double
        latSE = parcel.readValue(Double::class.java.classLoader) as? Double
        lonSE = parcel.readValue(Double::class.java.classLoader) as? Double
    }

    /**
     * Only latNW decides whether null is returned; once it is set, lonNW is read as well.
     */
    fun getNWCorner(): LatLng? = if (latNW == null) { null } else { LatLng(latNW!!, lonNW!!) }

    /**
     * Here lonSE alone decides the null result, and latSE is read alongside it.
     */
    fun getSECorner(): LatLng? = if (lonSE == null) { null } else { LatLng(latSE!!, lonSE!!) }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(latNW)
        parcel.writeValue(lonNW)
        parcel.writeValue(latSE)
        parcel.writeValue(lonSE)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MapPosition

        if (latNW != other.latNW) return false
        if (lonNW != other.lonNW) return false
        if (latSE != other.latSE) return false
        if (lonSE != other.lonSE) return false

        return true
    }

    override fun hashCode(): Int {
        // Null coordinates count as 0, so an instance with all four unset hashes to 0.
        var result = latNW?.hashCode() ?: 0
        result = 31 * result + (lonNW?.hashCode() ?: 0)
        result = 31 * result + (latSE?.hashCode() ?: 0)
        result = 31 * result + (lonSE?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MapPosition(latitudineNW=$latNW, longitudineNW=$lonNW, latitudineSE=$latSE, longitudineSE=$lonSE)"
    }

    companion object CREATOR : Parcelable.Creator<MapPosition> {
        override fun createFromParcel(parcel: Parcel): MapPosition {
            return MapPosition(parcel)
        }

        override fun newArray(size: Int): Array<MapPosition?> {
            return arrayOfNulls(size)
        }
    }
}
