/*
 * Holds the filters of one auction search as a single mutable, parcelable value. The primary
 * constructor carries every filter, while categorie is a lookup list set separately and read only
 * when building the summary. The Parcel constructor and writeToParcel walk the fields in the same
 * order, so an instance can be passed between Android components and rebuilt. checkCoordinate,
 * checkPrezzi and clearAddressAndPositioningFilters edit fields in place; countFilters and
 * hasAnyAdvancedFilterSet read them to report how many extra filters are active, or whether any
 * is. summary turns the current filters into one display string, calling checkPrezzi and the
 * private date and price formatters along the way.
 */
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
 * equals, hashCode and toString are written by hand below, so only copy and the componentN
 * functions come from the data class. copy takes primary-constructor properties only, so it does
 * not carry categorie over. A null field means that filter is unset; the two LongArray filters use
 * an empty array for unset instead.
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

    // This is not in the primary constructor, so it is not parceled, not compared in equals or
    // hashCode, and not printed by toString. summary needs it set to turn idCategorie into text.
    // While it is null, every category id produces no text, so an instance rebuilt from a Parcel
    // shows an empty category part until this is assigned again.
    var categorie: Array<CategoriaBene>? = null

    // Reads the fields in exactly the order writeToParcel writes them. Nullable numbers and flags
    // go through readValue with a safe cast, so a written null comes back as null. genere and both
    // id arrays are asserted non-null because writeToParcel writes them from non-null properties.
    // A new field must be added at the same position here and in writeToParcel, or every later
    // value is read into the wrong property.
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

    // Builds the sale-date part of the summary. dataVenditaDa and dataVenditaA are parsed as
    // yyyy-MM-dd and rewritten as zero-padded day, month and four-digit year through %td, %tm and
    // %tY. Only a start gives "data vendita dal …", only an end gives "data vendita fino al …",
    // and both give "dal … al …". With neither set the result is null, and summary then adds
    // nothing. The lint suppression covers creating SimpleDateFormat without an explicit locale.
    // Text that does not match the pattern makes parse throw ParseException.
    @SuppressLint("SimpleDateFormat")
    private fun getDataString(): String? {
        val format = SimpleDateFormat("yyyy-MM-dd")
        var s: String? = null
        if (dataVenditaDa != null && dataVenditaA == null) {
            val parsedDate = format.parse(dataVenditaDa!!)
            parsedDate ?: return null
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = parsedDate.time
            s = String.format("data vendita dal %td/%tm/%tY", calendar, calendar, calendar)
        } else if (dataVenditaDa == null && dataVenditaA != null) {
            val parsedDate = format.parse(dataVenditaA!!)
            parsedDate ?: return null
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = parsedDate.time
            s = String.format("data vendita fino al %td/%tm/%tY", calendar, calendar, calendar)
        } else if (dataVenditaDa != null && dataVenditaA != null) {
            // In the range case each end is formatted on its own. s first holds the formatted end
            // date and is then replaced by the combined sentence built from both ends.
            var fromText: String? = null
            val parsedFrom = format.parse(dataVenditaDa!!)
            if (parsedFrom != null) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = parsedFrom.time
                fromText = String.format("%td/%tm/%tY", calendar, calendar, calendar)
            }
            val parsedTo = format.parse(dataVenditaA!!)
            if (parsedTo != null) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = parsedTo.time
                s = String.format("%td/%tm/%tY", calendar, calendar, calendar)
            }
            s = String.format("data vendita dal %s al %s", fromText, s)
        }
        return s
    }

    // Builds the base-price part of the summary from prezzoDa and prezzoA. It returns null when
    // neither bound is set or when genere names no known gender.
    private fun getPriceString(): String? {
        var s: String? = null
        // An unrecognised genere suppresses the price text entirely, even when both bounds are
        // set.
        if (TipologiaBene.GENDER.getByName(genere) == null) {
            return null
        }
        // Euro currency format for the Italian locale, with at least two decimals. For example,
        // 150000 is shown with Italian thousands grouping, a decimal comma and two zero decimals.
        val instance = NumberFormat.getCurrencyInstance(Locale.ITALY)
        instance.minimumFractionDigits = 2
        if (prezzoDa != null || prezzoA != null) {
            // A zero lower bound counts as no lower bound and falls into the "fino a" branch.
            // summary calls checkPrezzi before this, so on that path a zero prezzoDa has already
            // been set to null.
            if (prezzoDa != null && prezzoDa != 0.0f) {
                // With both bounds set the text is a range. With only a positive lower bound it is
                // open-ended: prezzoDa 50000 and prezzoA null give "prezzo base da" followed by
                // 50000 formatted as currency.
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

    // Gives a municipality priority over a map rectangle. When comune is set, the four corner
    // coordinates are cleared so that only the municipality filter is left. mapPosition is left as
    // it is.
    fun checkCoordinate() {
        if (comune != null) {
            latitudineNW = null
            longitudineNW = null
            latitudineSE = null
            longitudineSE = null
        }
    }

    // Treats prices at the slider ends as "no limit". The slider values come from PriceHelper for
    // the current genere, and unlike countFilters no exception is caught here. summary calls this
    // on every read, so reading the summary can also change prezzoDa and prezzoA.
    fun checkPrezzi() {
        val sliderValues = PriceHelper.getSliderValues(
            TipologiaBene.GENDER.getByName(
                genere
            )
        )
        // A lower bound of zero equals the bottom of the range and is stored as null.
        if (prezzoDa != null && prezzoDa == 0.0f) {
            prezzoDa = null
        }
        // The upper bound is truncated to Int before the comparison. If the last slider value were
        // 1000000, then a prezzoA of 1000000.5 truncates to 1000000 and is cleared, while 999999.9
        // truncates to 999999 and is kept.
        if (prezzoA != null && prezzoA!!.toInt() >= sliderValues.last()) {
            prezzoA = null
        }
    }

    // Resets every location filter: address texts, comune, provincia, mapPosition and the
    // rectangle corners. regione and cap are not touched.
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

    // Counts active filters, normally for a badge. Each array filter counts as one however many
    // ids it holds, and the sale-date range counts as one whether one or both ends are set. The
    // publication dates count separately. For example, idCategorie of two ids, prezzoA below the
    // slider maximum and hasFoto true give 3. comune, provincia, regione, cap, mapPosition,
    // inScadenza, lottoUnico, storica and idProcedura are not counted.
    fun countFilters(): Int {
        val sliderValues = PriceHelper.getSliderValues(
            TipologiaBene.GENDER.getByName(
                genere
            )
        )
        var length: Int = if (idCategorie.isEmpty()) 0 else 1
        try {
            // A price bound counts only when it differs from the matching slider end. For example,
            // a prezzoDa equal to the first slider value adds nothing. The catch covers the case
            // where the slider list cannot be indexed.
            length += if (prezzoDa != null && prezzoDa != sliderValues[0].toFloat()) 1 else 0
        } catch (ex: Exception) {
            // Without slider bounds the price filter is not counted
        }
        try {
            length += if (prezzoA != null && prezzoA != sliderValues.last().toFloat()) 1 else 0
        } catch (ex: Exception) {
            // Without slider bounds the price filter is not counted
        }
        // The address counts through its display text only, so an indirizzo without
        // indirizzoPerDisplay adds nothing.
        length += if (indirizzoPerDisplay == null) 0 else 1
        length += if (descrizione == null) 0 else 1
        length += if (idTribunale == null) 0 else 1
        length += if (numeroProcedura == null) 0 else 1
        length += if (annoProcedura == null) 0 else 1
        length += if (ruolo == null) 0 else 1
        length += if (idTipologiaProcedura == null) 0 else 1
        length += if (idTipologiaVendita == null) 0 else 1
        length += if (idTipologie.isEmpty()) 0 else 1
        length += if (giudice == null) 0 else 1
        length += if (professionista == null) 0 else 1
        length += if (idModalitaVendita == null) 0 else 1
        length += if (dataVenditaDa == null && dataVenditaA == null) 0 else 1
        length += if (idPubblicazione == null) 0 else 1
        length += if (codiceAsta == null) 0 else 1
        length += if (idInserzioneEspVendita == null) 0 else 1
        // The Boolean flags count only when they are true; both false and null add nothing.
        length += if (hasFoto == true) 1 else 0
        length += if (hasPlanimetrie == true) 1 else 0
        length += if (hasVirtualTour == true) 1 else 0
        length += if (hasVideo == true) 1 else 0
        length += if (bandita == true) 1 else 0
        length += if (telematica == true) 1 else 0
        length += if (dataPubblicazioneDa == null) 0 else 1
        length += if (dataPubblicazioneA == null) 0 else 1
        return length
    }

    override fun describeContents(): Int {
        return 0
    }

    // Compares every constructor field except resultsCount and tipoRicerca. categorie is not
    // compared either. The id arrays are compared by content, because the default array equality
    // would compare references.
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other == null || javaClass != other.javaClass) {
            false
        } else {
            // The javaClass check above makes this cast succeed, so the remaining checks can read
            // other's properties directly.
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

    // Builds a " | "-separated description of the current filters for display. Segments appear in
    // this order: gender, types, categories, province, municipality, price, sale type, sale mode,
    // publication number, sale dates, court, procedure number, year, procedure type, judge,
    // professional, then the flags. Unset filters add no segment, except that types and categories
    // always add one. Reading it runs checkPrezzi, which may null out prezzoDa or prezzoA.
    val summary: String
        get() {
            val arrayList: MutableList<String> = ArrayList()
            val byName = TipologiaBene.GENDER.getByName(
                genere
            )
            if (byName != null) {
                // Capitalises the gender's enum name: a name such as IMMOBILI becomes "Immobili".
                var lowerCase = byName.name.lowercase(Locale.ROOT)
                if (lowerCase.isNotEmpty()) {
                    lowerCase =
                        byName.name.first().toString().uppercase(Locale.ROOT) + lowerCase.substring(
                            1
                        )
                }
                arrayList.add(lowerCase)
            }
            // The type ids are looked up through TipologiaBene.TYPE and joined with commas without
            // spaces. An empty array uses the all_categories string in lower case.
            val typesText: String = if (idTipologie.isEmpty()) {
                OIApplication.context.getString(R.string.all_categories)
                    .lowercase(Locale.ROOT)
            } else {
                val typesText = mutableListOf<String>()
                for (element in idTipologie) {
                    val text = TipologiaBene.TYPE.getById(element).typologyName
                    typesText.add(text)
                }
                typesText.joinToString(",")
            }
            arrayList.add(typesText)
            // The category ids are matched against categorie, and the all_typologies string is
            // used when no id is selected. An id with no match in categorie, or any id while
            // categorie is null, adds no text, so this segment can be an empty string.
            val providersText: String = if (idCategorie.isEmpty()) {
                OIApplication.context.getString(R.string.all_typologies)
                    .lowercase(Locale.ROOT)
            } else {
                val providersText = mutableListOf<String>()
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
            // This must run before getPriceString so that a zero lower bound, or an upper bound at
            // the slider maximum, is not written as a price limit.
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
                // As with the sale type, singleOrNull drops the text both when no entry matches
                // and when several entries share the id.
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
            // The court name is shown only when exactly one entry has this id. A null description
            // still produces the formatted court string, with an empty name.
            if (idTribunale != null) {
                val tribunale =
                    TribunaleHelper.items.singleOrNull { i: Tribunale -> i.idTribunale == idTribunale }
                if (tribunale != null) {
                    val string = OIApplication.context.getString(R.string.tribunale_ente)
                    arrayList.add(String.format(string, tribunale.descrizione ?: ""))
                }
            }
            if (numeroProcedura != null) {
                val string = OIApplication.context.getString(R.string.n_procedura_n)
                arrayList.add(String.format(string, numeroProcedura))
            }
            if (annoProcedura != null) {
                val string = OIApplication.context.getString(R.string.anno_procedura_n)
                val format = String.format(string, annoProcedura)
                arrayList.add(format)
            }
            if (idTipologiaProcedura != null) {
                // Here firstOrNull is used, so with duplicate ids the first entry's description is
                // shown instead of nothing.
                val tipologiaProcedura =
                    TipologiaProceduraHelper.items.firstOrNull { tp -> tp.id == idTipologiaProcedura }
                tipologiaProcedura?.descrizione?.let {
                    arrayList.add(it)
                }
            }
            if (giudice != null) {
                val string = OIApplication.context.getString(R.string.giudice)
                val format = String.format(string, giudice)
                arrayList.add(format)
            }
            if (professionista != null) {
                val string = OIApplication.context.getString(R.string.professionista_s)
                val format = String.format(string, professionista)
                arrayList.add(format)
            }
            // The bandita and telematica flags add "excluded" texts, and the media flags add
            // "with" texts. inScadenza, lottoUnico and storica never appear in the summary.
            if (bandita == true) {
                arrayList.add(OIApplication.context.getString(R.string.escluse_aste_bandite))
            }
            if (telematica == true) {
                arrayList.add(OIApplication.context.getString(R.string.escluse_aste_telematiche))
            }
            if (hasFoto == true) {
                arrayList.add(OIApplication.context.getString(R.string.con_foto))
            }
            if (hasPlanimetrie == true) {
                arrayList.add(OIApplication.context.getString(R.string.con_planimetria))
            }
            if (hasVirtualTour == true) {
                arrayList.add(OIApplication.context.getString(R.string.con_virtual_tour))
            }
            if (hasVideo == true) {
                arrayList.add(OIApplication.context.getString(R.string.con_video_hi_res))
            }
            return arrayList.joinToString(separator = " | ")
        }

    // Reports whether any filter outside the basic set of gender, types, categories, price and
    // location is active. It returns at the first one found. It checks the same fields as
    // countFilters, minus the address, prices, idCategorie and idTipologie. Flags count only when
    // true.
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

    // Hashes the same fields that equals compares, so equal instances always get equal hashes.
    // Each step multiplies by 31 and adds the next field's hash. A null field contributes 0, and
    // the arrays use contentHashCode to match the contentEquals checks.
    override fun hashCode(): Int {
        var result = dataInserimento?.hashCode() ?: 0
        result = 31 * result + (dataUltimaVisualizzazione?.hashCode() ?: 0)
        result = 31 * result + genere.hashCode()
        result = 31 * result + (mapPosition?.hashCode() ?: 0)
        result = 31 * result + idTipologie.contentHashCode()
        result = 31 * result + idCategorie.contentHashCode()
        result = 31 * result + (descrizione?.hashCode() ?: 0)
        result = 31 * result + (latitudineNW?.hashCode() ?: 0)
        result = 31 * result + (longitudineNW?.hashCode() ?: 0)
        result = 31 * result + (latitudineSE?.hashCode() ?: 0)
        result = 31 * result + (longitudineSE?.hashCode() ?: 0)
        result = 31 * result + (indirizzo?.hashCode() ?: 0)
        result = 31 * result + (indirizzoPerDisplay?.hashCode() ?: 0)
        result = 31 * result + (indirizzoPerEtichettaSalvataggio?.hashCode() ?: 0)
        result = 31 * result + (comune?.hashCode() ?: 0)
        result = 31 * result + (provincia?.hashCode() ?: 0)
        result = 31 * result + (regione?.hashCode() ?: 0)
        result = 31 * result + (cap?.hashCode() ?: 0)
        result = 31 * result + (prezzoDa?.hashCode() ?: 0)
        result = 31 * result + (prezzoA?.hashCode() ?: 0)
        result = 31 * result + (idTribunale?.hashCode() ?: 0)
        result = 31 * result + (numeroProcedura?.hashCode() ?: 0)
        result = 31 * result + (annoProcedura?.hashCode() ?: 0)
        result = 31 * result + (ruolo?.hashCode() ?: 0)
        result = 31 * result + (idTipologiaProcedura?.hashCode() ?: 0)
        result = 31 * result + (giudice?.hashCode() ?: 0)
        result = 31 * result + (professionista?.hashCode() ?: 0)
        result = 31 * result + (idTipologiaVendita?.hashCode() ?: 0)
        result = 31 * result + (idModalitaVendita?.hashCode() ?: 0)
        result = 31 * result + (idPubblicazione?.hashCode() ?: 0)
        result = 31 * result + (dataVenditaDa?.hashCode() ?: 0)
        result = 31 * result + (dataVenditaA?.hashCode() ?: 0)
        result = 31 * result + (dataPubblicazioneDa?.hashCode() ?: 0)
        result = 31 * result + (dataPubblicazioneA?.hashCode() ?: 0)
        result = 31 * result + (idInserzioneEspVendita?.hashCode() ?: 0)
        result = 31 * result + (codiceAsta?.hashCode() ?: 0)
        result = 31 * result + (hasFoto?.hashCode() ?: 0)
        result = 31 * result + (hasPlanimetrie?.hashCode() ?: 0)
        result = 31 * result + (hasVirtualTour?.hashCode() ?: 0)
        result = 31 * result + (hasVideo?.hashCode() ?: 0)
        result = 31 * result + (bandita?.hashCode() ?: 0)
        result = 31 * result + (telematica?.hashCode() ?: 0)
        result = 31 * result + (inScadenza?.hashCode() ?: 0)
        result = 31 * result + (lottoUnico?.hashCode() ?: 0)
        result = 31 * result + (storica?.hashCode() ?: 0)
        result = 31 * result + (idProcedura?.hashCode() ?: 0)
        result = 31 * result + orderBy
        return result
    }

    // Lists every constructor field, including resultsCount and tipoRicerca, which equals ignores.
    // Arrays are printed through Arrays.toString so that their contents appear. categorie is left
    // out.
    override fun toString(): String {
        return "SearchParameters(resultsCount=" + resultsCount + ", dataInserimento=" + dataInserimento + ", dataUltimaVisualizzazione=" + dataUltimaVisualizzazione + ", genere=" + genere + ", mapPosition=" + mapPosition + ", idTipologie=" + java.util.Arrays.toString(
            idTipologie
        ) + ", idCategorie=" + java.util.Arrays.toString(idCategorie) + ", descrizione=" + descrizione + ", latitudineNW=" + latitudineNW + ", longitudineNW=" + longitudineNW + ", latitudineSE=" + latitudineSE + ", longitudineSE=" + longitudineSE + ", indirizzo=" + indirizzo + ", indirizzoPerDisplay=" + indirizzoPerDisplay + ", indirizzoPerEtichettaSalvataggio=" + indirizzoPerEtichettaSalvataggio + ", comune=" + comune + ", provincia=" + provincia + ", regione=" + regione + ", cap=" + cap + ", prezzoDa=" + prezzoDa + ", prezzoA=" + prezzoA + ", idTribunale=" + idTribunale + ", numeroProcedura=" + numeroProcedura + ", annoProcedura=" + annoProcedura + ", ruolo=" + ruolo + ", idTipologiaProcedura=" + idTipologiaProcedura + ", giudice=" + giudice + ", professionista=" + professionista + ", idTipologiaVendita=" + idTipologiaVendita + ", idModalitaVendita=" + idModalitaVendita + ", idPubblicazione=" + idPubblicazione + ", dataVenditaDa=" + dataVenditaDa + ", dataVenditaA=" + dataVenditaA + ", idInserzioneEspVendita=" + idInserzioneEspVendita + ", codiceAsta=" + codiceAsta + ", hasFoto=" + hasFoto + ", hasPlanimetrie=" + hasPlanimetrie + ", hasVirtualTour=" + hasVirtualTour + ", hasVideo=" + hasVideo + ", bandita=" + bandita + ", telematica=" + telematica + ", inScadenza=" + inScadenza + ", lottoUnico=" + lottoUnico + ", storica=" + storica + ", idProcedura=" + idProcedura + ", orderBy=" + orderBy + ", dataPubblicazioneDa=" + dataPubblicazioneDa + ", dataPubblicazioneA=" + dataPubblicazioneA + ", tipoRicerca=" + tipoRicerca + ')'
    }

    // The write order here is the read order of the Parcel constructor. writeValue is used for
    // nullable numbers and Booleans because it records a type tag, which lets null round-trip.
    // Primitive writeInt is used for the non-null orderBy and tipoRicerca.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(resultsCount)
        dest.writeString(dataInserimento)
        dest.writeString(dataUltimaVisualizzazione)
        dest.writeString(genere)
        // writeParcelable accepts a null mapPosition and records it, and readParcelable in the
        // constructor gives the null back.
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

    // Android looks up a static field named CREATOR when rebuilding a Parcelable. Naming the
    // companion CREATOR provides it, and createFromParcel hands the parcel to the secondary
    // constructor.
    companion object CREATOR : Parcelable.Creator<SearchParameters> {
        override fun createFromParcel(parcel: Parcel): SearchParameters {
            return SearchParameters(parcel)
        }

        /**
         * Returns an array of nulls, as Parcelable.Creator expects, for the framework to fill when
         * it reads arrays of this type.
         */
        override fun newArray(size: Int): Array<SearchParameters?> {
            return arrayOfNulls(size)
        }
    }
}
