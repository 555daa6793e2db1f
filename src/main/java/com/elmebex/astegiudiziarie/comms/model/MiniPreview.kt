/*
 * Holds the summary fields of one auction lot and moves them between Android components through
 * the Parcelable contract. writeToParcel writes every field in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Computed properties
 * turn raw fields into display text: a date pair for a hearing or an online sale, a lot number
 * without its prefix, and the part of ruolo after the first hyphen. Three nested enums map integer
 * ids to a label and a color, each with a linear lookup by id. Equality compares every field,
 * while the hash uses only idAsta and idLotto.
 */
package com.elmebex.astegiudiziarie.comms.model

import com.elmebex.astegiudiziarie.R

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import com.elmebex.astegiudiziarie.OIApplication

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Objects

/**
 * Shared top-level formatter for every date shown by displayDate: day, month and four-digit year
 * separated by slashes, in the default locale and time zone.
 */
val DATE_FORMATTER = SimpleDateFormat("dd/MM/yyyy")

class MiniPreview() :Parcelable {

    // Returns the main date first and an optional second date. A hearing date always wins and
    // leaves the second item null. With no hearing date on an online sale, the pair becomes the
    // race start (or the not_available text) and the race end, if set. Otherwise the first item is
    // the non_indicata text. Example: dataUdienza null, venditaTelematica true and only
    // dataFineGara set gives (not_available text, formatted end date).
    val displayDate: Pair<String, String?> get() {
        var data1: String = OIApplication.context.getString(R.string.non_indicata)
        var data2: String? = null

        if (dataUdienza != null)
            data1 = DATE_FORMATTER.format(dataUdienza!!)

        // Checked after the hearing branch so that it never overwrites a hearing date; a
        // non-online sale without a hearing keeps the non_indicata default.
        if (dataUdienza == null && venditaTelematica) {
            data1 =
                if (dataInizioGara != null)
                    DATE_FORMATTER.format(dataInizioGara!!)
                else
                    OIApplication.context.getString(R.string.not_available)

            if (dataFineGara != null)
                data2 = DATE_FORMATTER.format(dataFineGara!!)

        }

        return Pair(data1, data2)
    }

    val numeroLottoFormattato: String? get() {
        // Removes every occurrence of "lotto" ignoring case, then trims, so "Lotto 3" becomes "3";
        // a null numeroLotto stays null.
        return numeroLotto?.replace("lotto","",true)?.trim()
    }

    // Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
    // a field in one method but not the other shifts every later read. Nullable numbers go through
    // readValue, so a written null comes back as null. The safe casts turn a value of an
    // unexpected type into null instead of throwing.
    constructor(parcel: Parcel) : this() {
        dataVendita = parcel.readSerializable() as? Date
        dataInizioGara = parcel.readSerializable() as? Date
        dataFineGara = parcel.readSerializable() as? Date
        dataInizioPubblicazione = parcel.readSerializable() as? Date
        dataFinePubblicazione = parcel.readSerializable() as? Date
        dataUdienza = parcel.readSerializable() as? Date
        annoProcedura = parcel.readValue(Int::class.java.classLoader) as? Int
        descrizione = parcel.readString()
        esito = parcel.readParcelable(Esito::class.java.classLoader)
        prezzoAggiudicazione = parcel.readValue(Float::class.java.classLoader) as? Float
        idAsta = parcel.readValue(Long::class.java.classLoader) as? Long
        idLotto = parcel.readValue(Long::class.java.classLoader) as? Long
        idTipologiaVendita = parcel.readValue(Long::class.java.classLoader) as? Long
        idModalitaVendita = parcel.readValue(Long::class.java.classLoader) as? Long
        idTipologiaProcedura = parcel.readValue(Long::class.java.classLoader) as? Long
        indirizzo = parcel.readString()
        comune = parcel.readString()
        provincia = parcel.readString()
        numeroLotto = parcel.readString()
        numeroProcedura = parcel.readString()
        riunite = parcel.readString()
        prezzoBase = parcel.readValue(Float::class.java.classLoader) as? Float
        semaforo = parcel.readParcelable(Semaforo::class.java.classLoader)
        categoria = parcel.readString()
        idTipologia = parcel.readValue(Long::class.java.classLoader) as? Long
        tipologia = parcel.readString()
        ruolo = parcel.readString()
        tribunale = parcel.readString()
        urlPhoto = parcel.readString()
        urlSchedaDettagliata = parcel.readString()
        // Each boolean travels as one byte, and any nonzero byte reads as true, matching the 1 or
        // 0 written in writeToParcel.
        venditaTelematica = parcel.readByte().toInt() != 0
        hasFoto = parcel.readByte().toInt() != 0
        hasPlanimetrie = parcel.readByte().toInt() != 0
        hasVirtualTour = parcel.readByte().toInt() != 0
        hasMovie = parcel.readByte().toInt() != 0
        note = parcel.readString()
        latitudine = parcel.readValue(Double::class.java.classLoader) as? Double
        longitudine = parcel.readValue(Double::class.java.classLoader) as? Double
        tipologiaUfficio = parcel.readValue(Long::class.java.classLoader) as? Long
    }

    // Every property starts as null or false, so the no-argument constructor yields an empty
    // preview.
    var dataVendita: Date? = null
    var dataInizioGara: Date? = null
    var dataFineGara: Date? = null
    var dataInizioPubblicazione: Date? = null
    var dataFinePubblicazione: Date? = null
    var dataUdienza: Date? = null
    var annoProcedura: Int? = null
    var descrizione: String? = null
    var esito: Esito? = null
    var prezzoAggiudicazione: Float? = null
    var idAsta: Long? = null
    var idLotto: Long? = null
    var idTipologiaVendita: Long? = null
    var idModalitaVendita: Long? = null
    var idTipologiaProcedura: Long? = null
    var indirizzo: String? = null
    var comune: String? = null
    var provincia: String? = null
    var numeroLotto: String? = null
    var numeroProcedura: String? = null
    var riunite: String? = null
    var prezzoBase: Float? = null
    var semaforo: Semaforo? = null
    var categoria: String? = null
    var idTipologia: Long? = null
    var tipologia: String? = null
    var ruolo: String? = null
    var tribunale: String? = null
    var urlPhoto: String? = null
    var urlSchedaDettagliata: String? = null
    var venditaTelematica: Boolean = false
    var hasFoto: Boolean = false
    var hasPlanimetrie: Boolean = false
    var hasVirtualTour: Boolean = false
    var hasMovie: Boolean = false
    var note: String? = null
    var latitudine: Double? = null
    var longitudine: Double? = null
    var tipologiaUfficio: Long? = null

    // Maps an integer status id to a label and a color. comment defaults to empty, so toString
    // then starts with a space, for example " Bandita - Bandita".
    enum class StatoAsta(val id: Int, val message: String, val comment: String = "",
                         val color: Int) {

        daCollaudare(-1, "Da collaudare", color = Color.TRANSPARENT),
        collaudata(0, "Collaudata, da pubblicare", color = Color.WHITE),
        daBandireTraPiuDi15Giorni(1, "Da bandire tra più di 15 giorni", color = Color.GREEN),
        daBandireTraMenoDi15Giorni(2, "Da bandire tra meno di 15 giorni", color = Color.YELLOW),
        BanditaDaMenodi15Giorni(3, "Bandita da meno di 15 giorni", color = Color.RED),
        BanditaRifissata(4, "Bandita rifissata", color = Color.CYAN),
        Bandita(5, "Bandita", color = Color.MAGENTA),
        BanditaArchiviata(6, "Bandita archiviata", color = Color.BLACK);

        override fun toString(): String {
            return "$comment $name - $message"
        }

        companion object {
            /**
             * Scans the entries in declaration order and returns the first whose id matches. A
             * null id, or an id with no entry such as 7, returns null.
             */
            fun getById(id: Int?): StatoAsta? {
                var stato: StatoAsta? = null

                for (statoTemp in values()) {
                    if (id != null) {
                        if (statoTemp.id == id) {
                            stato = statoTemp
                            break
                        }
                    }
                }

                return stato
            }
        }
    }

    // Same shape and lookup as StatoAsta, for online races. Ids 3 and 4 have no entry here, so
    // getById(3) returns null.
    enum class StatoAstaTelematica(val id: Int, val message: String, val comment: String = "",
                          val color: Int) {
        daCollaudare(-1, "Da Collaudare", color = Color.TRANSPARENT),
        collaudata(0, "Collaudata", color = Color.WHITE),
        daAprire(1, "Gara da aprire", color = Color.GREEN),
        inCorso(2, "Gara in corso", color = Color.YELLOW),
        conclusa(5, "Gara conclusa", color = Color.MAGENTA),
        archiviata(6, "Gara archiviata", color = Color.BLACK);

        override fun toString(): String {
            return "$comment $name - $message"
        }

        companion object {
            fun getById(id: Int?): StatoAstaTelematica? {
                var stato: StatoAstaTelematica? = null

                for (statoTemp in values()) {
                    if (id != null) {
                        if (statoTemp.id == id) {
                            stato = statoTemp
                            break
                        }
                    }
                }

                return stato
            }
        }
    }

    // Outcome states with consecutive ids from -1 to 4, each paired with a color and a label built
    // from its number.
    enum class EsitoAsta(val id: Int, val message: String, val comment: String = "",
                         val color: Int) {
        daCollaudare(-1, "Stato -1", color = Color.TRANSPARENT),
        collaudata(0, "Stato 0", color = Color.WHITE),
        daAprire(1, "Esito stato 1", color = Color.GREEN),
        inCorso(2, "Esito stato 2", color = Color.YELLOW),
        conclusa(3, "Esito stato 3", color = Color.MAGENTA),
        archiviata(4, "Esito stato 4", color = Color.BLACK);

        override fun toString(): String {
            return "$comment $name - $message"
        }

        companion object {
            fun getById(id: Int?): EsitoAsta? {
                var stato: EsitoAsta? = null

                for (statoTemp in values()) {
                    if(id != null) {
                        if(statoTemp.id == id) {
                            stato = statoTemp
                            break
                        }
                    }
                }

                return stato
            }
        }
    }

    // Named CREATOR so that the Android framework finds it when unparceling. newArray returns an
    // array of the requested size filled with nulls.
    companion object CREATOR : Parcelable.Creator<MiniPreview> {
        override fun createFromParcel(parcel: Parcel): MiniPreview {
            return MiniPreview(parcel)
        }

        override fun newArray(size: Int): Array<MiniPreview?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Sets the wire order that the Parcel constructor relies on. Dates are written with Java
    // serialization, esito and semaforo as nested Parcelables with the same flags, and nullable
    // numbers through writeValue so that null survives the round trip.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(dataVendita)
        parcel.writeSerializable(dataInizioGara)
        parcel.writeSerializable(dataFineGara)
        parcel.writeSerializable(dataInizioPubblicazione)
        parcel.writeSerializable(dataFinePubblicazione)
        parcel.writeSerializable(dataUdienza)
        parcel.writeValue(annoProcedura)
        parcel.writeString(descrizione)
        parcel.writeParcelable(esito, flags)
        parcel.writeValue(prezzoAggiudicazione)
        parcel.writeValue(idAsta)
        parcel.writeValue(idLotto)
        parcel.writeValue(idTipologiaVendita)
        parcel.writeValue(idModalitaVendita)
        parcel.writeValue(idTipologiaProcedura)
        parcel.writeString(indirizzo)
        parcel.writeString(comune)
        parcel.writeString(provincia)
        parcel.writeString(numeroLotto)
        parcel.writeString(numeroProcedura)
        parcel.writeString(riunite)
        parcel.writeValue(prezzoBase)
        parcel.writeParcelable(semaforo, flags)
        parcel.writeString(categoria)
        parcel.writeValue(idTipologia)
        parcel.writeString(tipologia)
        parcel.writeString(ruolo)
        parcel.writeString(tribunale)
        parcel.writeString(urlPhoto)
        parcel.writeString(urlSchedaDettagliata)
        parcel.writeByte(if (venditaTelematica) 1 else 0)
        parcel.writeByte(if (hasFoto) 1 else 0)
        parcel.writeByte(if (hasPlanimetrie) 1 else 0)
        parcel.writeByte(if (hasVirtualTour) 1 else 0)
        parcel.writeByte(if (hasMovie) 1 else 0)
        parcel.writeString(note)
        parcel.writeValue(latitudine)
        parcel.writeValue(longitudine)
        parcel.writeValue(tipologiaUfficio)
    }

    // The runtime classes must match, so an instance of a subclass never equals a plain
    // MiniPreview. Every field is compared, including the coordinates and flags, so two previews
    // with the same ids still differ if any other field differs.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MiniPreview

        if (annoProcedura != other.annoProcedura) return false
        if (dataVendita != other.dataVendita) return false
        if (dataInizioGara != other.dataInizioGara) return false
        if (dataFineGara != other.dataFineGara) return false
        if (dataInizioPubblicazione != other.dataInizioPubblicazione) return false
        if (dataFinePubblicazione != other.dataFinePubblicazione) return false
        if (dataUdienza != other.dataUdienza) return false
        if (descrizione != other.descrizione) return false
        if (esito != other.esito) return false
        if (prezzoAggiudicazione != other.prezzoAggiudicazione) return false
        if (idAsta != other.idAsta) return false
        if (idLotto != other.idLotto) return false
        if (idTipologiaVendita != other.idTipologiaVendita) return false
        if (idModalitaVendita != other.idModalitaVendita) return false
        if (idTipologiaProcedura != other.idTipologiaProcedura) return false
        if (indirizzo != other.indirizzo) return false
        if (comune != other.comune) return false
        if (provincia != other.provincia) return false
        if (numeroLotto != other.numeroLotto) return false
        if (numeroProcedura != other.numeroProcedura) return false
        if (riunite != other.riunite) return false
        if (prezzoBase != other.prezzoBase) return false
        if (semaforo != other.semaforo) return false
        if (categoria != other.categoria) return false
        if (idTipologia != other.idTipologia) return false
        if (tipologia != other.tipologia) return false
        if (ruolo != other.ruolo) return false
        if (tribunale != other.tribunale) return false
        if (urlPhoto != other.urlPhoto) return false
        if (urlSchedaDettagliata != other.urlSchedaDettagliata) return false
        if (venditaTelematica != other.venditaTelematica) return false
        if (hasFoto != other.hasFoto) return false
        if (hasPlanimetrie != other.hasPlanimetrie) return false
        if (hasVirtualTour != other.hasVirtualTour) return false
        if (hasMovie != other.hasMovie) return false
        if (note != other.note) return false
        if (latitudine != other.latitudine) return false
        if (longitudine != other.longitudine) return false
        if (tipologiaUfficio != other.tipologiaUfficio) return false

        return true
    }

    // Equal instances have the same ids, so they hash alike.
    override fun hashCode(): Int {
        return Objects.hash(idAsta, idLotto)
    }

    // Returns the text after the first hyphen; if ruolo is null or has no hyphen, it returns ruolo
    // unchanged. Example: "12-2020" gives "2020".
    val ruoloFormattato: String? get() {
        return if (ruolo != null && ruolo!!.contains("-"))
            ruolo?.substring(ruolo?.indexOf("-")!!.plus(1) ?: 0)
        else
            ruolo
    }

    // Makes the same cut as ruoloFormattato but never returns null: a null ruolo gives an empty
    // string. With no hyphen, indexOf gives -1, so the substring starts at 0 and returns the whole
    // value.
    val ruoloSenzaProvincia: String get() {
        return if (ruolo != null) ruolo!!.substring(ruolo?.indexOf("-")!!.plus(1) ?: 0) else ""
    }

}
