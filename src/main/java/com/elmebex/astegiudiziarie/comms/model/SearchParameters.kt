package com.elmebex.astegiudiziarie.comms.model

import com.elmebex.astegiudiziarie.R

import android.annotation.SuppressLint
import android.icu.text.NumberFormat
import android.os.Parcel
import android.os.Parcelable

import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.helper.ModalitaVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipoVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaProceduraHelper
import com.elmebex.astegiudiziarie.comms.helper.TribunaleHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Parcelable search filter. The custom equals and hashCode leave out resultsCount, tipoRicerca and
 * categorie, so two searches that differ only in those fields compare equal. copy() rebuilds from
 * the primary constructor, so a copy always has categorie set to null.
 */
data class SearchParameters(
    var resultsCount: Int? = null,
    var dataInserimento: String? = null,
    var dataUltimaVisualizzazione: String? = null,
    var genere: String = TipologiaBene.GENDER.IMMOBILI.name,
    var mapPosition: MapPosition? = null,
    var idTipologie: LongArray = longArrayOf(),
    var idCategorie: LongArray = longArrayOf(),
    var descrizione: String? = null,
    var latitudineNW: Double? = null,
    var longitudineNW: Double? = null,
    var latitudineSE: Double? = null,
    var longitudineSE: Double? = null,
    var indirizzo: String? = null,
    var indirizzoPerDisplay: String? = null,
    var indirizzoPerEtichettaSalvataggio: String? = null,
    var comune: String? = null,
    var provincia: String? = null,
    var regione: String? = null,
    var cap: String? = null,
    var prezzoDa: Float? = null,
    var prezzoA: Float? = null,
    var idTribunale: Long? = null,
    var numeroProcedura: String? = null,
    var annoProcedura: Long? = null,
    var ruolo: String? = null,
    var idTipologiaProcedura: Long? = null,
    var giudice: String? = null,
    var professionista: String? = null,
    var idTipologiaVendita: Long? = null,
    var idModalitaVendita: Long? = null,
    var idPubblicazione: String? = null,
    var dataVenditaDa: String? = null,
    var dataVenditaA: String? = null,
    var idInserzioneEspVendita: Long? = null,
    var codiceAsta: Long? = null,
    var hasFoto: Boolean? = null,
    var hasPlanimetrie: Boolean? = null,
    var hasVirtualTour: Boolean? = null,
    var hasVideo: Boolean? = null,
    var bandita: Boolean? = null,
    var telematica: Boolean? = null,
    var inScadenza: Boolean? = null,
    var lottoUnico: Boolean? = null,
    var storica: Boolean? = null,
    var idProcedura: Long? = null,
    var orderBy: Int = 6,
    var dataPubblicazioneDa: String? = null,
    var dataPubblicazioneA: String? = null,
    var tipoRicerca: Int = 1
) : Parcelable {

    // Used only to resolve idCategorie into descriptions in summary. It is not a constructor
    // parameter, so it is not parceled, not compared and not carried by copy(). After unparceling
    // or copying it is null, and the category part of summary is then empty.
    var categorie: Array<CategoriaBene>? = null

    // Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
    // a field on one side only shifts every later read. The non-null reads (genere and both id
    // arrays) throw if the stream is out of step.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readParcelable(MapPosition::class.java.classLoader),
        parcel.createLongArray()!!,
        parcel.createLongArray()!!,
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    // Builds the sale-date part of summary from yyyy-MM-dd strings and renders them as dd/MM/yyyy.
    // It returns null when neither bound is set. A string that does not match the pattern makes
    // parse throw.
    @SuppressLint("SimpleDateFormat")
    private fun getDataString(): String? {
        val format = SimpleDateFormat("yyyy-MM-dd")
        var s: String? = null
        // Only a lower bound gives "dal", only an upper bound gives "fino al", and both give "dal
        // ... al ...".
        if (dataVenditaDa != null && dataVenditaA == null) {
            val parsedDate = format.parse(dataVenditaDa!!)
            parsedDate ?: return null
            val calendar = Calendar.getInstance()
            // Parsing and Calendar both use the default time zone, so the calendar day written out
            // is the one that was parsed.
            calendar.timeInMillis = parsedDate.time
            s = String.format("data vendita dal %td/%tm/%tY", calendar, calendar, calendar)
        } else if (dataVenditaDa == null && dataVenditaA != null) {
            val parsedDate = format.parse(dataVenditaA!!)
            parsedDate ?: return null
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = parsedDate.time
            s = String.format("data vendita fino al %td/%tm/%tY", calendar, calendar, calendar)
        } else if (dataVenditaDa != null && dataVenditaA != null) {
            var s2: String? = null
            val parsedDate2 = format.parse(dataVenditaDa!!)
            if (parsedDate2 != null) {
                val calendar2 = Calendar.getInstance()
                calendar2.timeInMillis = parsedDate2.time
                s2 = String.format("%td/%tm/%tY", calendar2, calendar2, calendar2)
            }
            val parsedDate3 = format.parse(dataVenditaA!!)
            if (parsedDate3 != null) {
                val calendar3 = Calendar.getInstance()
                calendar3.timeInMillis = parsedDate3.time
                s = String.format("%td/%tm/%tY", calendar3, calendar3, calendar3)
            }
            s = String.format("data vendita dal %s al %s", s2, s)
        }
        return s
    }

    // Price part of summary, formatted as Italian currency with two decimals (150000f becomes
    // "150.000,00 €"). It returns null for a genere that getByName does not know, and when both
    // bounds are null.
    private fun getPriceString(): String? {
        var s: String? = null
        if (TipologiaBene.GENDER.getByName(genere) == null) {
            return null
        }
        val instance = NumberFormat.getCurrencyInstance(Locale.ITALY)
        instance.minimumFractionDigits = 2
        if (prezzoDa != null || prezzoA != null) {
            // A zero lower bound is treated as absent, so the text falls through to the "fino a"
            // form with only the upper bound.
            if (prezzoDa != null && prezzoDa != 0.0f) {
                s = if (prezzoDa!! <= 0.0f || prezzoA != null) String.format(
                    "prezzo base da %s a %s",
                    instance.format(prezzoDa),
                    instance.format(prezzoA)
                ) else String.format("prezzo base da %s", instance.format(prezzoDa))
            } else {
                return String.format("prezzo base fino a %s", instance.format(prezzoA))
            }
        }
        return s
    }

    // A selected municipality takes precedence over the map bounding box, so the four corner
    // coordinates are dropped.
    fun checkCoordinate() {
        if (comune != null) {
            latitudineNW = null
            longitudineNW = null
            latitudineSE = null
            longitudineSE = null
        }
    }

    // Normalises slider extremes to "no bound". A lower bound of exactly 0 and an upper bound at
    // or above the slider's last value both become null. This mutates the object, and therefore
    // changes equals and hashCode.
    fun checkPrezzi() {
        val sliderValues = PriceHelper.getSliderValues(
            TipologiaBene.GENDER.getByName(
                genere
            )
        )
        if (prezzoDa != null && prezzoDa == 0.0f) {
            prezzoDa = null
        }
        // toInt() truncates before the comparison. With a last slider value of 1000, an upper
        // bound of 999.5f becomes 999 and is kept.
        if (prezzoA != null && prezzoA!!.toInt() >= sliderValues.last()) {
            prezzoA = null
        }
    }

    // regione and cap are left as they are. Only the address text, municipality, province, map
    // position and bounding box are cleared.
    fun clearAddressAndPositioningFilters() {
        indirizzo = null
        indirizzoPerDisplay = null
        indirizzoPerEtichettaSalvataggio = null
        comune = null
        provincia = null
        mapPosition = null
        latitudineNW = null
        longitudineNW = null
        latitudineSE = null
        longitudineSE = null
    }

    // Number of active filters, with one point per filter, not per value. Three category ids still
    // add 1, and a sale-date range with either or both ends adds 1. genere, regione, cap,
    // mapPosition, the coordinates, inScadenza, lottoUnico, storica and orderBy never count.
    // Example: three category ids plus hasFoto = true gives 2.
    fun countFilters(): Int {
        val sliderValues = PriceHelper.getSliderValues(
            TipologiaBene.GENDER.getByName(
                genere
            )
        )
        var length: Int = if (idCategorie.isEmpty()) 0 else 1
        try {
            // A price counts only when it differs from the slider's own bounds. This differs from
            // checkPrezzi, which clears a zero lower bound. An empty slider list makes
            // sliderValues[0] or last() throw, and the catch then skips the count.
            length += if (prezzoDa != null && prezzoDa != sliderValues[0].toFloat()) 1 else 0
        } catch (ex: Exception) {
            // Without slider bounds the price filter is not counted
        }
        try {
            length += if (prezzoA != null && prezzoA != sliderValues.last().toFloat()) 1 else 0
        } catch (ex: Exception) {
            // Without slider bounds the price filter is not counted
        }
        val length5 =
            (if (indirizzoPerDisplay == null) 0 else 1) + length
        val length6 =
            (if (descrizione == null) 0 else 1) + length5
        val length7 =
            (if (idTribunale == null) 0 else 1) + length6
        val length8 =
            (if (numeroProcedura == null) 0 else 1) + length7
        val length9 =
            (if (annoProcedura == null) 0 else 1) + length8
        val length10 =
            (if (ruolo == null) 0 else 1) + length9
        val length11 =
            (if (idTipologiaProcedura == null) 0 else 1) + length10
        val length12 =
            (if (idTipologiaVendita == null) 0 else 1) + length11
        val length13 =
            (if (idTipologie.isEmpty()) 0 else 1) + length12
        val length14 =
            (if (giudice == null) 0 else 1) + length13
        val length15 =
            (if (professionista == null) 0 else 1) + length14
        val length16 =
            (if (idModalitaVendita == null) 0 else 1) + length15
        val length17 =
            (if (dataVenditaDa == null && dataVenditaA == null) 0 else 1) + length16
        val length18 =
            (if (idPubblicazione == null) 0 else 1) + length17
        val length19 =
            (if (codiceAsta == null) 0 else 1) + length18
        val length20 =
            (if (idInserzioneEspVendita == null) 0 else 1) + length19
        // Boolean filters count only when true. Both false and null add nothing.
        val length21 =
            (if (hasFoto == true) 1 else 0) + length20
        val length22 =
            (if (hasPlanimetrie == true) 1 else 0) + length21
        val length23 =
            (if (hasVirtualTour == true) 1 else 0) + length22
        val length24 =
            (if (hasVideo == true) 1 else 0) + length23
        val length25 =
            (if (bandita == true) 1 else 0) + length24
        val length26 =
            (if (telematica == true) 1 else 0) + length25
        val length27 =
            (if (dataPubblicazioneDa == null) 0 else 1) + length26
        return (if (dataPubblicazioneA == null) 0 else 1) + length27
    }

    override fun describeContents(): Int {
        return 0
    }

    // Compares every constructor field except resultsCount and tipoRicerca. The arrays are
    // compared by content. Any field added here must also be added to hashCode so that equal
    // objects hash alike.
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other == null || javaClass != other.javaClass) {
            false
        } else {
            other as SearchParameters
            if (dataInserimento != other.dataInserimento) {
                return false
            }
            if (dataUltimaVisualizzazione != other.dataUltimaVisualizzazione) {
                return false
            }
            if (genere != other.genere) {
                return false
            }
            if (mapPosition != other.mapPosition) {
                return false
            }
            if (!idTipologie.contentEquals(other.idTipologie)) {
                return false
            }
            if (!idCategorie.contentEquals(other.idCategorie)) {
                return false
            }
            descrizione == other.descrizione && latitudineNW == other.latitudineNW &&
                longitudineNW == other.longitudineNW && latitudineSE == other.latitudineSE &&
                longitudineSE == other.longitudineSE && indirizzo == other.indirizzo &&
                indirizzoPerDisplay == other.indirizzoPerDisplay &&
                indirizzoPerEtichettaSalvataggio == other.indirizzoPerEtichettaSalvataggio &&
                comune == other.comune && provincia == other.provincia && regione == other.regione &&
                cap == other.cap && prezzoDa == other.prezzoDa && prezzoA == other.prezzoA &&
                idTribunale == other.idTribunale && numeroProcedura == other.numeroProcedura &&
                annoProcedura == other.annoProcedura && ruolo == other.ruolo &&
                idTipologiaProcedura == other.idTipologiaProcedura && giudice == other.giudice &&
                professionista == other.professionista && idTipologiaVendita == other.idTipologiaVendita &&
                idModalitaVendita == other.idModalitaVendita && idPubblicazione == other.idPubblicazione &&
                dataVenditaDa == other.dataVenditaDa && dataVenditaA == other.dataVenditaA &&
                idInserzioneEspVendita == other.idInserzioneEspVendita && codiceAsta == other.codiceAsta &&
                hasFoto == other.hasFoto && hasPlanimetrie == other.hasPlanimetrie &&
                hasVirtualTour == other.hasVirtualTour && hasVideo == other.hasVideo &&
                bandita == other.bandita && telematica == other.telematica &&
                inScadenza == other.inScadenza && lottoUnico == other.lottoUnico &&
                storica == other.storica && idProcedura == other.idProcedura &&
                orderBy == other.orderBy && dataPubblicazioneDa == other.dataPubblicazioneDa &&
                dataPubblicazioneA == other.dataPubblicazioneA
        }
    }

    // Human-readable summary, with entries joined by " | ". It always contains the genere (if
    // known), the types and the categories. Other entries appear only when their field is set.
    // Reading it calls checkPrezzi, so a getter call can null prezzoDa or prezzoA.
    val summary: String
        get() {
            val arrayList: MutableList<String> = ArrayList()
            val byName = TipologiaBene.GENDER.getByName(
                genere
            )
            if (byName != null) {
                // Capitalises only the first letter of the enum name, so IMMOBILI becomes
                // Immobili.
                var lowerCase = byName.name.lowercase(Locale.ROOT)
                if (lowerCase.isNotEmpty()) {
                    lowerCase =
                        byName.name.first().toString().uppercase(Locale.ROOT) + lowerCase.substring(
                            1
                        )
                }
                arrayList.add(lowerCase)
            }
            val typesText: String = if (idTipologie.isEmpty()) {
                OIApplication.context.getString(R.string.all_categories)
                    .lowercase(Locale.ROOT)
            } else {
                val typesText = mutableListOf<String>()
                for (element in idTipologie) {
                    val text = TipologiaBene.TYPE.getById(element).typologyName
                    typesText.add(text)
                }
                // Names are joined with "," and no space.
                typesText.joinToString(",")
            }
            arrayList.add(typesText)
            val providersText: String = if (idCategorie.isEmpty()) {
                OIApplication.context.getString(R.string.all_typologies)
                    .lowercase(Locale.ROOT)
            } else {
                val providersText = mutableListOf<String>()
                // Ids with no match in categorie are skipped. When categorie is null every id is
                // skipped, and an empty string is still added as an entry.
                idCategorie.forEach {
                    categorie?.find { categoria ->
                        categoria.idCategoriaBene == it
                    }?.apply {
                        providersText.add(descrizione ?: "")
                    }
                }
                providersText.joinToString(",")
            }
            arrayList.add(providersText)
            if (provincia != null) {
                val string = OIApplication.context.getString(R.string.province_of)
                arrayList.add(String.format(string, provincia))
            }
            if (comune != null) {
                val string = OIApplication.context.getString(R.string.municipality_of)
                arrayList.add(String.format(string, comune))
            }
            // Must run before getPriceString, so that a slider extreme shows as an open bound
            // instead of a price.
            checkPrezzi()
            val priceString = getPriceString()
            if (priceString != null) {
                arrayList.add(priceString)
            }
            if (idTipologiaVendita != null) {
                // Only a unique match is shown
                val match =
                    TipoVenditaHelper.items.singleOrNull { i: TipoVendita -> i.ID == idTipologiaVendita }
                match?.Descrizione?.let { arrayList.add(it) }
            }
            if (idModalitaVendita != null) {
                val match =
                    ModalitaVenditaHelper.items.singleOrNull { i: ModalitaVendita -> i.ID == idModalitaVendita }
                match?.Descrizione?.let { arrayList.add(it) }
            }
            if (idPubblicazione != null) {
                val string = OIApplication.context.getString(R.string.n_pubblicazione_n)
                arrayList.add(String.format(string, idPubblicazione))
            }
            val dataString = getDataString()
            if (dataString != null) {
                arrayList.add(dataString)
            }
            val arrayList2 = arrayList
            if (idTribunale != null) {
                val tribunaleTemp =
                    TribunaleHelper.items.singleOrNull { i: Tribunale -> i.idTribunale == idTribunale }
                if (tribunaleTemp != null) {
                    val string2 = OIApplication.context.getString(R.string.tribunale_ente)
                    arrayList2.add(String.format(string2, tribunaleTemp.descrizione ?: ""))
                }
            }
            if (numeroProcedura != null) {
                val string3 = OIApplication.context.getString(R.string.n_procedura_n)
                arrayList2.add(String.format(string3, numeroProcedura))
            }
            if (annoProcedura != null) {
                val string4 = OIApplication.context.getString(R.string.anno_procedura_n)
                val format = String.format(string4, annoProcedura)
                arrayList2.add(format)
            }
            if (idTipologiaProcedura != null) {
                val tipologiaProcedura =
                    TipologiaProceduraHelper.items?.firstOrNull { tp -> tp.id == idTipologiaProcedura }
                tipologiaProcedura?.descrizione?.let {
                    arrayList2.add(it)
                }
            }
            if (giudice != null) {
                val string5 = OIApplication.context.getString(R.string.giudice)
                val format2 = String.format(string5, giudice)
                arrayList2.add(format2)
            }
            if (professionista != null) {
                val string6 = OIApplication.context.getString(R.string.professionista_s)
                val format3 = String.format(string6, professionista)
                arrayList2.add(format3)
            }
            if (bandita == true) {
                arrayList2.add(OIApplication.context.getString(R.string.escluse_aste_bandite))
            }
            if (telematica == true) {
                arrayList2.add(OIApplication.context.getString(R.string.escluse_aste_telematiche))
            }
            if (hasFoto == true) {
                arrayList2.add(OIApplication.context.getString(R.string.con_foto))
            }
            if (hasPlanimetrie == true) {
                arrayList2.add(OIApplication.context.getString(R.string.con_planimetria))
            }
            if (hasVirtualTour == true) {
                arrayList2.add(OIApplication.context.getString(R.string.con_virtual_tour))
            }
            if (hasVideo == true) {
                arrayList2.add(OIApplication.context.getString(R.string.con_video_hi_res))
            }
            return arrayList2.joinToString(separator = " | ")
        }

    // True when any filter outside the basic genere, type, category, address and price set is
    // active. It covers the same fields as the later part of countFilters.
    fun hasAnyAdvancedFilterSet(): Boolean {
        if (descrizione != null) {
            return true
        }
        if (idTribunale != null) {
            return true
        }
        if (numeroProcedura != null) {
            return true
        }
        if (annoProcedura != null) {
            return true
        }
        if (ruolo != null) {
            return true
        }
        if (idTipologiaProcedura != null) {
            return true
        }
        if (idTipologiaVendita != null) {
            return true
        }
        if (giudice != null) {
            return true
        }
        if (professionista != null) {
            return true
        }
        if (idModalitaVendita != null) {
            return true
        }
        if (dataVenditaDa != null || dataVenditaA != null) {
            return true
        }
        if (idPubblicazione != null) {
            return true
        }
        if (codiceAsta != null) {
            return true
        }
        if (idInserzioneEspVendita != null) {
            return true
        }
        if (hasFoto == true) {
            return true
        }
        if (hasPlanimetrie == true) {
            return true
        }
        if (hasVirtualTour == true) {
            return true
        }
        if (hasVideo == true) {
            return true
        }
        if (bandita == true) {
            return true
        }
        if (telematica == true) {
            return true
        }
        if (dataPubblicazioneDa != null) {
            return true
        }
        return dataPubblicazioneA != null
    }

    // Hash over the same fields that equals compares, combined with multiplier 31, with orderBy
    // added last and not multiplied. resultsCount, tipoRicerca and categorie are left out to stay
    // consistent with equals.
    override fun hashCode(): Int {
        val dataInserimento = dataInserimento
        val i2 = if (dataInserimento != null) dataInserimento.hashCode() else 0
        val dataUltimaVisualizzazione = dataUltimaVisualizzazione
        val i3 =
            ((i2 * 31 + (if (dataUltimaVisualizzazione != null) dataUltimaVisualizzazione.hashCode() else 0)) * 31 + genere.hashCode()) * 31
        val mapPosition = mapPosition
        val i4 =
            (((i3 + (if (mapPosition != null) mapPosition.hashCode() else 0)) * 31 + idTipologie.contentHashCode()) * 31 + idCategorie.contentHashCode()) * 31
        val descrizione = descrizione
        val i5 = (i4 + (if (descrizione != null) descrizione.hashCode() else 0)) * 31
        val latitudineNW = latitudineNW
        val i6 = (i5 + (if (latitudineNW != null) latitudineNW.hashCode() else 0)) * 31
        val longitudineNW = longitudineNW
        val i7 = (i6 + (if (longitudineNW != null) longitudineNW.hashCode() else 0)) * 31
        val latitudineSE = latitudineSE
        val i8 = (i7 + (if (latitudineSE != null) latitudineSE.hashCode() else 0)) * 31
        val longitudineSE = longitudineSE
        val i9 = (i8 + (if (longitudineSE != null) longitudineSE.hashCode() else 0)) * 31
        val indirizzo = indirizzo
        val i10 = (i9 + (if (indirizzo != null) indirizzo.hashCode() else 0)) * 31
        val indirizzoPerDisplay = indirizzoPerDisplay
        val i11 = (i10 + (if (indirizzoPerDisplay != null) indirizzoPerDisplay.hashCode() else 0)) * 31
        val indirizzoPerEtichettaSalvataggio = indirizzoPerEtichettaSalvataggio
        val i12 = (i11 + (if (indirizzoPerEtichettaSalvataggio != null) indirizzoPerEtichettaSalvataggio.hashCode() else 0)) * 31
        val comune = comune
        val i13 = (i12 + (if (comune != null) comune.hashCode() else 0)) * 31
        val provincia = provincia
        val i14 = (i13 + (if (provincia != null) provincia.hashCode() else 0)) * 31
        val regione = regione
        val i15 = (i14 + (if (regione != null) regione.hashCode() else 0)) * 31
        val cap = cap
        val i16 = (i15 + (if (cap != null) cap.hashCode() else 0)) * 31
        val prezzoDa = prezzoDa
        val i17 = (i16 + (if (prezzoDa != null) prezzoDa.hashCode() else 0)) * 31
        val prezzoA = prezzoA
        val i18 = (i17 + (if (prezzoA != null) prezzoA.hashCode() else 0)) * 31
        val idTribunale = idTribunale
        val i19 = (i18 + (if (idTribunale != null) idTribunale.hashCode() else 0)) * 31
        val numeroProcedura = numeroProcedura
        val i20 = (i19 + (if (numeroProcedura != null) numeroProcedura.hashCode() else 0)) * 31
        val annoProcedura = annoProcedura
        val i21 = (i20 + (if (annoProcedura != null) annoProcedura.hashCode() else 0)) * 31
        val ruolo = ruolo
        val i22 = (i21 + (if (ruolo != null) ruolo.hashCode() else 0)) * 31
        val idTipologiaProcedura = idTipologiaProcedura
        val i23 = (i22 + (if (idTipologiaProcedura != null) idTipologiaProcedura.hashCode() else 0)) * 31
        val giudice = giudice
        val i24 = (i23 + (if (giudice != null) giudice.hashCode() else 0)) * 31
        val professionista = professionista
        val i25 = (i24 + (if (professionista != null) professionista.hashCode() else 0)) * 31
        val idTipologiaVendita = idTipologiaVendita
        val i26 = (i25 + (if (idTipologiaVendita != null) idTipologiaVendita.hashCode() else 0)) * 31
        val idModalitaVendita = idModalitaVendita
        val i27 = (i26 + (if (idModalitaVendita != null) idModalitaVendita.hashCode() else 0)) * 31
        val idPubblicazione = idPubblicazione
        val i28 = (i27 + (if (idPubblicazione != null) idPubblicazione.hashCode() else 0)) * 31
        val dataVenditaDa = dataVenditaDa
        val i29 = (i28 + (if (dataVenditaDa != null) dataVenditaDa.hashCode() else 0)) * 31
        val dataVenditaA = dataVenditaA
        val i30 = (i29 + (if (dataVenditaA != null) dataVenditaA.hashCode() else 0)) * 31
        val dataPubblicazioneDa = dataPubblicazioneDa
        val i31 = (i30 + (if (dataPubblicazioneDa != null) dataPubblicazioneDa.hashCode() else 0)) * 31
        val dataPubblicazioneA = dataPubblicazioneA
        val i32 = (i31 + (if (dataPubblicazioneA != null) dataPubblicazioneA.hashCode() else 0)) * 31
        val idInserzioneEspVendita = idInserzioneEspVendita
        val i33 = (i32 + (if (idInserzioneEspVendita != null) idInserzioneEspVendita.hashCode() else 0)) * 31
        val codiceAsta = codiceAsta
        val i34 = (i33 + (if (codiceAsta != null) codiceAsta.hashCode() else 0)) * 31
        val hasFoto = hasFoto
        val i35 = (i34 + (if (hasFoto != null) hasFoto.hashCode() else 0)) * 31
        val hasPlanimetrie = hasPlanimetrie
        val i36 = (i35 + (if (hasPlanimetrie != null) hasPlanimetrie.hashCode() else 0)) * 31
        val hasVirtualTour = hasVirtualTour
        val i37 = (i36 + (if (hasVirtualTour != null) hasVirtualTour.hashCode() else 0)) * 31
        val hasVideo = hasVideo
        val i38 = (i37 + (if (hasVideo != null) hasVideo.hashCode() else 0)) * 31
        val bandita = bandita
        val i39 = (i38 + (if (bandita != null) bandita.hashCode() else 0)) * 31
        val telematica = telematica
        val i40 = (i39 + (if (telematica != null) telematica.hashCode() else 0)) * 31
        val inScadenza = inScadenza
        val i41 = (i40 + (if (inScadenza != null) inScadenza.hashCode() else 0)) * 31
        val lottoUnico = lottoUnico
        val i42 = (i41 + (if (lottoUnico != null) lottoUnico.hashCode() else 0)) * 31
        val storica = storica
        val i43 = (i42 + (if (storica != null) storica.hashCode() else 0)) * 31
        val idProcedura = idProcedura
        return (i43 + (if (idProcedura != null) idProcedura.hashCode() else 0)) * 31 + orderBy
    }

    // Unlike equals, this also prints resultsCount and tipoRicerca.
    override fun toString(): String {
        return "SearchParameters(resultsCount=" + resultsCount + ", dataInserimento=" + dataInserimento + ", dataUltimaVisualizzazione=" + dataUltimaVisualizzazione + ", genere=" + genere + ", mapPosition=" + mapPosition + ", idTipologie=" + java.util.Arrays.toString(
            idTipologie
        ) + ", idCategorie=" + java.util.Arrays.toString(idCategorie) + ", descrizione=" + descrizione + ", latitudineNW=" + latitudineNW + ", longitudineNW=" + longitudineNW + ", latitudineSE=" + latitudineSE + ", longitudineSE=" + longitudineSE + ", indirizzo=" + indirizzo + ", indirizzoPerDisplay=" + indirizzoPerDisplay + ", indirizzoPerEtichettaSalvataggio=" + indirizzoPerEtichettaSalvataggio + ", comune=" + comune + ", provincia=" + provincia + ", regione=" + regione + ", cap=" + cap + ", prezzoDa=" + prezzoDa + ", prezzoA=" + prezzoA + ", idTribunale=" + idTribunale + ", numeroProcedura=" + numeroProcedura + ", annoProcedura=" + annoProcedura + ", ruolo=" + ruolo + ", idTipologiaProcedura=" + idTipologiaProcedura + ", giudice=" + giudice + ", professionista=" + professionista + ", idTipologiaVendita=" + idTipologiaVendita + ", idModalitaVendita=" + idModalitaVendita + ", idPubblicazione=" + idPubblicazione + ", dataVenditaDa=" + dataVenditaDa + ", dataVenditaA=" + dataVenditaA + ", idInserzioneEspVendita=" + idInserzioneEspVendita + ", codiceAsta=" + codiceAsta + ", hasFoto=" + hasFoto + ", hasPlanimetrie=" + hasPlanimetrie + ", hasVirtualTour=" + hasVirtualTour + ", hasVideo=" + hasVideo + ", bandita=" + bandita + ", telematica=" + telematica + ", inScadenza=" + inScadenza + ", lottoUnico=" + lottoUnico + ", storica=" + storica + ", idProcedura=" + idProcedura + ", orderBy=" + orderBy + ", dataPubblicazioneDa=" + dataPubblicazioneDa + ", dataPubblicazioneA=" + dataPubblicazioneA + ", tipoRicerca=" + tipoRicerca + ')'
    }

    // Field order here is the wire format read by the Parcel constructor. Nullable boxed values go
    // through writeValue, so null survives the round trip. orderBy and tipoRicerca are plain ints.
    // categorie is not written.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(resultsCount)
        dest.writeString(dataInserimento)
        dest.writeString(dataUltimaVisualizzazione)
        dest.writeString(genere)
        dest.writeParcelable(mapPosition, flags)
        dest.writeLongArray(idTipologie)
        dest.writeLongArray(idCategorie)
        dest.writeString(descrizione)
        dest.writeValue(latitudineNW)
        dest.writeValue(longitudineNW)
        dest.writeValue(latitudineSE)
        dest.writeValue(longitudineSE)
        dest.writeString(indirizzo)
        dest.writeString(indirizzoPerDisplay)
        dest.writeString(indirizzoPerEtichettaSalvataggio)
        dest.writeString(comune)
        dest.writeString(provincia)
        dest.writeString(regione)
        dest.writeString(cap)
        dest.writeValue(prezzoDa)
        dest.writeValue(prezzoA)
        dest.writeValue(idTribunale)
        dest.writeString(numeroProcedura)
        dest.writeValue(annoProcedura)
        dest.writeString(ruolo)
        dest.writeValue(idTipologiaProcedura)
        dest.writeString(giudice)
        dest.writeString(professionista)
        dest.writeValue(idTipologiaVendita)
        dest.writeValue(idModalitaVendita)
        dest.writeString(idPubblicazione)
        dest.writeString(dataVenditaDa)
        dest.writeString(dataVenditaA)
        dest.writeValue(idInserzioneEspVendita)
        dest.writeValue(codiceAsta)
        dest.writeValue(hasFoto)
        dest.writeValue(hasPlanimetrie)
        dest.writeValue(hasVirtualTour)
        dest.writeValue(hasVideo)
        dest.writeValue(bandita)
        dest.writeValue(telematica)
        dest.writeValue(inScadenza)
        dest.writeValue(lottoUnico)
        dest.writeValue(storica)
        dest.writeValue(idProcedura)
        dest.writeInt(orderBy)
        dest.writeString(dataPubblicazioneDa)
        dest.writeString(dataPubblicazioneA)
        dest.writeInt(tipoRicerca)
    }

    // Required by the Parcelable contract. It delegates to the Parcel constructor.
    companion object CREATOR : Parcelable.Creator<SearchParameters> {
        override fun createFromParcel(parcel: Parcel): SearchParameters {
            return SearchParameters(parcel)
        }

        override fun newArray(size: Int): Array<SearchParameters?> {
            return arrayOfNulls(size)
        }
    }
}
