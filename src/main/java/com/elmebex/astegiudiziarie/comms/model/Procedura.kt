/*
 * Procedura is a judicial-procedure record whose fields are all nullable, so it can be built from
 * partial data and passed between Android components as a Parcelable. The secondary constructor
 * rebuilds it from a Parcel by reading fields in the same order that writeToParcel writes them,
 * and CREATOR routes Android's unparcelling through that constructor. getRuoloFormattato derives a
 * short display label from Ruolo.
 */
package com.elmebex.astegiudiziarie.comms.model

import android.os.Parcel
import android.os.Parcelable

data class Procedura(
	val id: Long? = null,

	val idDistretto: Long? = null,
	val idTribunale: Long? = null,
	val tribunale: String? = null,
	val urlTribunale: String? = null,
	val numero: String? = null,
	val anno: Long? = null,
    val riunite: String? = null,
    val idTipologia: Long? = null,
	val tipologia: String? = null,
	val idProcedureIT: String? = null,
	val emailResponsabileVendita: String? = null,
	val codiceProcedura: Long? = null,
	val Listino: Long? = null,
	val urlModulistica: String? = null,
	val soggetti: List<Soggetti>? = null,
	val note: String? = null,
	val variazioni: String? = null,
	val pathDocumenti: String? = null,
	val invisibile: Boolean? = null,
	val rito: Rito? = null,
	val dataInizioPubblicazione: String? = null,
	val dataFinePubblicazione: String? = null,
	val Ruolo: String? = null,
	val tipologiaUfficio: Long? = null,
	) : Parcelable
{
	// Each read must match writeToParcel position by position, since a Parcel carries no field
	// names. readValue with a safe cast gives back null for fields written as null.
	constructor(parcel: Parcel) : this(
		parcel.readValue(Long::class.java.classLoader) as? Long,
		parcel.readValue(Long::class.java.classLoader) as? Long,
		parcel.readValue(Long::class.java.classLoader) as? Long,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Long::class.java.classLoader) as? Long,
		parcel.readString(),
		parcel.readValue(Long::class.java.classLoader) as? Long,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Long::class.java.classLoader) as? Long,
		parcel.readValue(Long::class.java.classLoader) as? Long,
		parcel.readString(),
		parcel.createTypedArrayList(Soggetti),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readParcelable(Rito::class.java.classLoader),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Long::class.java.classLoader) as? Long,
	)

	// Keeps only the last two parts of the role ("-" and "/" both act as separators)
	fun getRuoloFormattato(): String? {
		try {
			if(Ruolo == null) return null
			// For example, "A-B/C" becomes ["A","B","C"] and gives "B / C", while "X" has a single
			// part and is returned unchanged.
			if(Ruolo.replace("-","/").split("/").size > 1) {
				return "${Ruolo.replace("-","/").split("/")[Ruolo.replace("-","/").split("/").lastIndex - 1]} / ${Ruolo.replace("-","/").split("/").last()}"
			} else {
				// An empty Ruolo splits into one empty part, so it comes back as an empty string
				// rather than null.
				return Ruolo.replace("-","/").split("/")[0]
			}
		}catch (_: Exception) { return Ruolo }
	}

	// Any field added, removed or reordered here must change the same way in the Parcel
	// constructor, or every later field is read into the wrong slot.
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(id)
		parcel.writeValue(idDistretto)
		parcel.writeValue(idTribunale)
		parcel.writeString(tribunale)
		parcel.writeString(urlTribunale)
		parcel.writeString(numero)
		parcel.writeValue(anno)
		parcel.writeString(riunite)
		parcel.writeValue(idTipologia)
		parcel.writeString(tipologia)
		parcel.writeString(idProcedureIT)
		parcel.writeString(emailResponsabileVendita)
		parcel.writeValue(codiceProcedura)
		parcel.writeValue(Listino)
		parcel.writeString(urlModulistica)
		// A null list is written as a length marker that createTypedArrayList reads back as null.
		parcel.writeTypedList(soggetti)
		parcel.writeString(note)
		parcel.writeString(variazioni)
		parcel.writeString(pathDocumenti)
		parcel.writeValue(invisibile)
		parcel.writeParcelable(rito, flags)
		parcel.writeString(dataInizioPubblicazione)
		parcel.writeString(dataFinePubblicazione)
		parcel.writeString(Ruolo)
		parcel.writeValue(tipologiaUfficio)
	}

	override fun describeContents(): Int {
		return 0
	}

	// Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
	// unparcel this class.
	companion object CREATOR : Parcelable.Creator<Procedura> {
		override fun createFromParcel(parcel: Parcel): Procedura {
			return Procedura(parcel)
		}

		override fun newArray(size: Int): Array<Procedura?> {
			return arrayOfNulls(size)
		}
	}
}
