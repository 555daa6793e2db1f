/*
 * Builds the asset rows of a lot's collapsible detail cell. It walks the inherited lotto's beni in
 * order and gives each asset a section header, then rows chosen by the gender that the lot's
 * idTipologia maps to. setupHeader sets the collapse button's label and then takes one of two
 * paths. expandContent adds one labelled row per field and writes "-" for missing values.
 * expandContentWide packs fields in pairs into CellData for addTwoColumnRow and leaves a missing
 * value as a null lower label. When lotto or its beni is null, only the button label is set.
 */
package app.auction.detail

import android.view.View
import android.widget.Button
import com.google.android.gms.common.util.DeviceProperties
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.TipologiaConsegnaHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.model.Bene
import com.elmebex.astegiudiziarie.comms.model.Lotto
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene

/**
 * View holder for the assets section; every row comes from the inherited helpers addSectionHeader,
 * addResourceRow, addDetailRow and addTwoColumnRow.
 */
class AssetDetailHolder(view: View) : DetailCellHolder(view) {

    /**
     * Returns each string unchanged, so joinToString gives the same text it would give with no
     * transform; it is a single object, so it is shared by every call.
     */
    private object IdentityStringMapper : (String) -> CharSequence {
        override fun invoke(it: String): CharSequence = it
    }

    /**
     * The property datiCatastali is a list.
     * Join the cadastral entries of this property into a single row.
     * @param bene the asset object
     */
    private fun addCadastralData(bene: Bene) {
        // Both branches assign data before it is read; a null datiCatastali skips the whole block,
        // so no cadastral row is added, while an empty list gives a "-" row.
        var data: String
        bene.datiCatastali?.let { datiCatastali ->
            if(datiCatastali.isNotEmpty()) {
                val lines = mutableListOf<String>()
                for (datiCat in datiCatastali) {
                    // Null entries and null fields are skipped, and each entry adds up to four
                    // labelled parts in a fixed order; entries {foglio 12, particella 340} and
                    // {foglio 12, subalterno 5} join to "Foglio: 12, Particella: 340, Foglio: 12,
                    // Subalterno: 5".
                    datiCat?.foglio?.let { lines.add("Foglio: $it") }
                    datiCat?.particella?.let { lines.add("Particella: $it") }
                    datiCat?.subparticella?.let { lines.add("Subparticella: $it") }
                    datiCat?.subalterno?.let { lines.add("Subalterno: $it") }
                }
                // If the list is non-empty but no entry has any field set, lines stays empty and
                // data becomes an empty string rather than "-".
                data = lines.joinToString(", ", transform = IdentityStringMapper)
            }
            else {
                data = "-"
            }
            addResourceRow(com.elmebex.astegiudiziarie.R.string.cadastral_data, data)
        }
    }

    override fun expandContent(vararg arg: Any?) {
        // Gender is resolved once for the whole lot, with a null idTipologia passed as -1L; a null
        // gender makes gender?.let skip every branch, so each asset gets only its header.
        val gender = TipologiaBeneHelper.genderFromTypology(lotto?.idTipologia ?: -1L)
        //
        // Iterate through all properties object.
        // Any object may contain more than one property object
        //
        lotto?.let { lotto ->
            lotto.beni?.let { beni ->
                for(bene in beni) {
                    // Both are reset for each asset; valueResource records whether the optional
                    // field produced a row, so its "-" fallback is added only when it did not.
                    var viewRow: View? = null; var valueResource: String? = null

                    // The header is added for every asset before any of its rows, whatever the
                    // gender.
                    addSectionHeader(bene.categoria, bene.descrizione)
                    gender?.let {
                        when(it) {
                            TipologiaBene.GENDER.IMMOBILI -> {
                                viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.address, bene.indirizzoCompleto)
                                viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.floor, bene.piano ?: "-")
                                viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.availability, bene.statoOccupazione ?: "-")
                                // The room count goes through toFloat, so a value of 3 is shown as
                                // "3.0".
                                viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.rooms, bene.vaniPVP?.let { "${it.toFloat()}" } ?: "-")
                                viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.square_meters, bene.mqPVP ?: "-")
                                // A present energy class both adds the row and sets valueResource,
                                // which suppresses the "-" row on the next line.
                                bene.classeEnergetica?.let { valueResource = it; viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.energy_certification, it) }
                                if(valueResource == null) viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.energy_certification, "-")
                                // The cadastral row follows the energy certification row and uses
                                // the same idTipologia as the outer gender.
                                if(TipologiaBeneHelper.genderFromTypology(lotto.idTipologia ?: -1L) == TipologiaBene.GENDER.IMMOBILI) addCadastralData(bene)
                            }

                            TipologiaBene.GENDER.MOBILI -> {
                                viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.address, bene.indirizzoCompleto)
                                // The delivery mode is the descrizione of the first
                                // TipologiaConsegnaHelper item whose id equals idModalitaConsegna.
                                // When nothing matches, viewRow stays null and the "-" row below
                                // is added.
                                viewRow = TipologiaConsegnaHelper.items.firstOrNull { filter -> filter.idTipologiaConsegna == bene.idModalitaConsegna }?.let {
                                    addDetailRow(
                                        OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.delivery_mode),
                                        String.format("%s", it.descrizione)
                                    )
                                }
                                if (viewRow == null) viewRow =
                                    addDetailRow(
                                        OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.delivery_mode),
                                        "-"
                                    )
                                // A pickup place is shown through addDetailRow with the localized
                                // label; only when it is null does the resource-row fallback below
                                // add "-".
                                bene.luogoRitiroBene?.let { valueResource = it; viewRow =
                                    addDetailRow(
                                        OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.place_of_delivery),
                                        valueResource!!
                                    )
                                }
                                if (valueResource == null) viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.place_of_delivery, "-")
                            }

                            // Intangible assets and companies share the same rows; the delivery
                            // text comes from modalitaDiConsegna and is shown only when
                            // idModalitaConsegna is non-null, with no TipologiaConsegnaHelper
                            // lookup.
                            TipologiaBene.GENDER.IMMATERIALI, TipologiaBene.GENDER.AZIENDE -> {
                                viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.address, bene.indirizzoCompleto)
                                viewRow = bene.idModalitaConsegna?.let { addResourceRow(com.elmebex.astegiudiziarie.R.string.modalita_di_consegna, bene.modalitaDiConsegna) }
                                if (viewRow == null) viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.modalita_di_consegna, "-")
                                // Address is always added, then delivery mode and pickup place,
                                // each falling back to "-" when its source value is null.
                                viewRow = bene.luogoRitiroBene?.let { addResourceRow(com.elmebex.astegiudiziarie.R.string.place_of_delivery, it) }
                                if(viewRow == null) viewRow = addResourceRow(com.elmebex.astegiudiziarie.R.string.place_of_delivery, "-")
                            }

                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as expandContent, but fields are paired into two-column cells; a missing value
     * keeps its upper label and gets a null lower label instead of "-".
     */
    override fun expandContentWide(vararg arg: Any?) {
        lotto?.let { lotto ->
            lotto.beni?.let { beni ->
                for (bene in beni) {
                    var valueResource: String? = null
                    addSectionHeader(bene.categoria, bene.descrizione)

                    // Gender is recomputed for each asset from the lot, so every asset of one lot
                    // takes the same branch.
                    val gender = TipologiaBeneHelper.genderFromTypology(lotto.idTipologia ?: -1L)
                    // One CellData per asset; the MOBILI and IMMATERIALI/AZIENDE branches declare
                    // their own cell that shadows this one.
                    val cell = DetailCellHolder.CellData.create()
                    gender?.let {
                        when(it) {
                            TipologiaBene.GENDER.IMMOBILI -> {
                                // Presence is tested on indirizzo while the shown value is
                                // indirizzoCompleto, so with indirizzo null the lower label is
                                // null whatever indirizzoCompleto holds.
                                bene.indirizzo?.let { cell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.address); cell.leftLowerLabel = bene.indirizzoCompleto } ?: run { cell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.address); cell.leftLowerLabel = null }
                                bene.piano?.let { cell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.floor); cell.rightLowerLabel = it } ?: run { cell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.floor); cell.rightLowerLabel = null }
                                // Rows are paired as address|floor, availability|rooms, square
                                // meters|energy certification.
                                addTwoColumnRow(cell)
                                val occupancyCell = DetailCellHolder.CellData.create()
                                bene.statoOccupazione?.let { occupancyCell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.availability); occupancyCell.leftLowerLabel = it } ?: run { occupancyCell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.availability); occupancyCell.leftLowerLabel = null }
                                // Rooms are formatted with toFloat, as in the single-column
                                // layout, so 3 appears as "3.0".
                                bene.vaniPVP?.let { occupancyCell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.rooms); occupancyCell.rightLowerLabel = it.toFloat().toString() } ?: run { occupancyCell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.rooms); occupancyCell.rightLowerLabel = null }
                                addTwoColumnRow(occupancyCell)
                                val surfaceCell = DetailCellHolder.CellData.create()
                                bene.mqPVP?.let { surfaceCell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.square_meters); surfaceCell.leftLowerLabel = it } ?: run { surfaceCell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.square_meters); surfaceCell.leftLowerLabel = null }
                                bene.classeEnergetica?.let { surfaceCell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.energy_certification); surfaceCell.rightLowerLabel = it } ?: run { surfaceCell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.energy_certification); surfaceCell.rightLowerLabel = null }
                                addTwoColumnRow(surfaceCell)
                                val emptyCell = DetailCellHolder.CellData.create()
                                // The cadastral row is placed after the surface row and before the
                                // empty two-column row that closes the block.
                                if(gender == TipologiaBene.GENDER.IMMOBILI) addCadastralData(bene)
                                addTwoColumnRow(emptyCell)
                            }

                            TipologiaBene.GENDER.MOBILI -> {
                                val cell = DetailCellHolder.CellData.create()
                                bene.indirizzo?.let { cell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.address); cell.leftLowerLabel = bene.indirizzoCompleto } ?: run { cell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.address); cell.leftLowerLabel = null }
                                // The right column gets the address label and indirizzoCompleto
                                // with no null test.
                                cell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.address); cell.rightLowerLabel = bene.indirizzoCompleto
                                addTwoColumnRow(cell)
                                // Delivery mode and pickup place use single-column detail rows
                                // here, with the same lookup and "-" fallbacks as expandContent.
                                val viewRow = TipologiaConsegnaHelper.items.firstOrNull { filter -> filter.idTipologiaConsegna == bene.idModalitaConsegna }?.let {
                                    addDetailRow(OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.delivery_mode), String.format("%s", it.descrizione))
                                }
                                if (viewRow == null) addDetailRow(OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.delivery_mode), "-")
                                // valueResource is set only inside this let, so the "-" row on the
                                // next line appears only when luogoRitiroBene is null.
                                bene.luogoRitiroBene?.let { valueResource = it; addDetailRow(OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.place_of_delivery), valueResource!!) }
                                if(valueResource == null) addResourceRow(com.elmebex.astegiudiziarie.R.string.place_of_delivery, "-")
                            }

                            TipologiaBene.GENDER.IMMATERIALI, TipologiaBene.GENDER.AZIENDE -> {
                                // Address takes a full-width row, ahead of the two-column delivery
                                // cell.
                                addResourceRow(com.elmebex.astegiudiziarie.R.string.address, bene.indirizzoCompleto)

                                val cell = DetailCellHolder.CellData.create()
                                // The left column shows modalitaDiConsegna only when
                                // idModalitaConsegna is non-null; otherwise it shows the label
                                // over a null value.
                                bene.idModalitaConsegna?.let {
                                    cell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.modalita_di_consegna); cell.leftLowerLabel = bene.modalitaDiConsegna
                                } ?: run {
                                    cell.leftUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.modalita_di_consegna); cell.leftLowerLabel = null
                                }

                                bene.luogoRitiroBene?.let { cell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.place_of_delivery); cell.rightLowerLabel = it } ?: run { cell.rightUpperLabel = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.place_of_delivery); cell.rightLowerLabel = null }
                                addTwoColumnRow(cell)
                            }

                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the collapse button's text, then builds the two-column content when DeviceProperties.isTablet
     * returns true for the app resources, and the single-column content otherwise.
     */
    fun setupHeader() {
        // The button label is set before any content rows are added.
        itemView.findViewById<Button>(R.id.button_collapse).text = OIApplication.appContext.getString(com.elmebex.astegiudiziarie.R.string.assets_data)
        // DeviceProperties.isTablet comes from Google Play services and is given the application
        // resources, not the view's.
        if (DeviceProperties.isTablet(OIApplication.appContext.resources)){
            expandContentWide()
        }
        else {
            expandContent()
        }
    }
}
