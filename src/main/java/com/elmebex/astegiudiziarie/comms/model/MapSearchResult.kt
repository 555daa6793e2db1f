/*
 * Describes one search result placed on a map, together with display state used for marker
 * clustering, selection and animation. The Parcel constructor and writeToParcel carry miniPreview,
 * idLotto, latitudine, longitudine, idTipologia and geolocalizzato in one order that both must
 * keep. The two dates and the transient fields are not carried. equals and hashCode compare the
 * identifiers, coordinates, dates and flag, but not miniPreview or the display state.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster

import java.util.Date

import map.cluster.SearchClusterItem

class MapSearchResult(): Parcelable {
    constructor(parcel: Parcel) : this() {
        miniPreview = parcel.readParcelable(MiniPreview::class.java.classLoader)
        idLotto = parcel.readValue(Long::class.java.classLoader) as? Long
        latitudine = parcel.readValue(Double::class.java.classLoader) as? Double
        longitudine = parcel.readValue(Double::class.java.classLoader) as? Double
        idTipologia = parcel.readValue(Long::class.java.classLoader) as? Long
        // The flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        geolocalizzato = parcel.readByte() != 0.toByte()
    }

    @JvmField
    var miniPreview: MiniPreview? = null
    /**
     * clusterItem, cluster, selected and animate are left out of the Parcel, equals and hashCode,
     * so an unparceled copy starts with them null or false.
     */
    @Transient
    var clusterItem: SearchClusterItem? = null
    @Transient
    var cluster: Cluster<SearchClusterItem>? = null
    @Transient
    var selected: Boolean = false
    @Transient
    var animate: Boolean = false
    @JvmField
    var idLotto: Long? = null
    @JvmField
    var latitudine: Double? = null
    @JvmField
    var longitudine: Double? = null
    @JvmField
    var idTipologia: Long? = null
    @JvmField
    var dataPubblicazione: Date? = null
    @JvmField
    var dataUltimoAggiornamento: Date? = null
    @JvmField
    var geolocalizzato: Boolean = false

    /**
     * Computed on first read and then cached: it is null unless both latitudine and longitudine
     * are set at that moment, and later changes to either field do not alter it.
     */
    val coordinates: LatLng? by lazy {
        if (latitudine != null && longitudine != null) {
            LatLng(latitudine!!, longitudine!!)
        } else {
            null
        }
    }

    /**
     * The write order must match the Parcel constructor field for field; writeValue keeps nulls as
     * nulls.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(miniPreview, flags)
        parcel.writeValue(idLotto)
        parcel.writeValue(latitudine)
        parcel.writeValue(longitudine)
        parcel.writeValue(idTipologia)
        parcel.writeByte(if (geolocalizzato) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MapSearchResult

        if (idLotto != other.idLotto) return false
        if (latitudine != other.latitudine) return false
        if (longitudine != other.longitudine) return false
        if (idTipologia != other.idTipologia) return false
        if (dataPubblicazione != other.dataPubblicazione) return false
        if (dataUltimoAggiornamento != other.dataUltimoAggiornamento) return false
        if (geolocalizzato != other.geolocalizzato) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes exactly the fields equals compares, multiplying by 31 at each step and counting
        // nulls as 0, so equal instances always get equal hashes.
        var result = idLotto?.hashCode() ?: 0
        result = 31 * result + (latitudine?.hashCode() ?: 0)
        result = 31 * result + (longitudine?.hashCode() ?: 0)
        result = 31 * result + (idTipologia?.hashCode() ?: 0)
        result = 31 * result + (dataPubblicazione?.hashCode() ?: 0)
        result = 31 * result + (dataUltimoAggiornamento?.hashCode() ?: 0)
        result = 31 * result + geolocalizzato.hashCode()
        return result
    }

    override fun toString(): String {
        // clusterItem appears under the label mapItem, while cluster, selected and animate are not
        // printed.
        return "MapSearchResult(miniPreview=$miniPreview, mapItem=$clusterItem, idLotto=$idLotto, latitudine=$latitudine, longitudine=$longitudine, idTipologia=$idTipologia, dataPubblicazione=$dataPubblicazione, dataUltimoAggiornamento=$dataUltimoAggiornamento, geolocalizzato=$geolocalizzato)"
    }

    companion object CREATOR : Parcelable.Creator<MapSearchResult> {
        /**
         * The platform calls this when unparceling; newArray returns a null-filled array of the
         * requested size.
         */
        override fun createFromParcel(parcel: Parcel): MapSearchResult {
            return MapSearchResult(parcel)
        }

        override fun newArray(size: Int): Array<MapSearchResult?> {
            return arrayOfNulls(size)
        }
    }
}
