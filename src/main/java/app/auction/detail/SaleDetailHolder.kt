/*
 * Builds a sale-detail section from the sale record (vendita) of the holder's scheda, adding one
 * row per sale field through the inherited row helpers. populateSaleData is the entry point: it
 * titles the collapse button and then picks one of two layouts. The narrow layout adds single
 * label/value rows, and the wide layout packs two fields into each CellData row. Both layouts read
 * the same fields and add nothing when scheda or its vendita is null. In the narrow layout some
 * missing values become "-" and others drop their row, while wide cells keep the label and pass a
 * null value.
 */
package app.auction.detail

import android.view.View
import android.widget.Button

import com.google.android.gms.common.util.DeviceProperties
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene

/**
 * Uses scheda, lotto, addDetailRow, addResourceRow, addTwoColumnRow and formatCurrency, none of
 * which are declared here. Both expand methods ignore their vararg arguments.
 */
internal class SaleDetailHolder(view: View) : DetailCellHolder(view) {

    /**
     * Narrow layout. Rows appear in the order of the calls below: hearing, sale type, mode, place,
     * offer place, deadline, prices, deposits, tender start, tender end. Reordering the calls
     * reorders the screen.
     */
    override fun expandContent(vararg arg: Any?) {
        scheda?.also { s ->
            s.vendita?.also { vendita ->
                val gender = TipologiaBeneHelper.genderFromTypology(lotto?.idTipologia ?: -1)
                // Always added. It shows "-" when dataUdienza is null.
                addDetailRow(
                        OIApplication.appContext.getString(R.string.date_and_time_court_hearing),
                        vendita.dataUdienza?.let { com.elmebex.astegiudiziarie.utils.DateUtils.format(it) }
                                ?: "-")
                // The sale type, mode and place rows are skipped entirely when their value is
                // null. addResourceRow takes a string resource id, while addDetailRow takes an
                // already resolved label.
                vendita.tipoVendita?.also {
                    addResourceRow(R.string.sale_type, it.uppercase())
                }
                vendita.modalitaVendita?.also {
                    addResourceRow(R.string.sale_mode, it.uppercase())
                }
                vendita.luogoVendita?.also {
                    addDetailRow(
                            OIApplication.appContext.getString(R.string.place_of_sale),
                            it.uppercase())
                }
                // Falls back to an empty row when there is no place or the row was not added
                vendita.luogoPresentazioneOfferte?.let { offerPlace ->
                    addDetailRow(vendita.idTipoVendita?.let { if (it == 3L) (if (gender == TipologiaBene.GENDER.IMMOBILI) OIApplication.appContext.getString(R.string.place_of_offer_presentation) else OIApplication.appContext.getString(R.string.place_of_inquiries_presentation)) else (if (gender == TipologiaBene.GENDER.IMMOBILI) OIApplication.appContext.getString(R.string.place_of_offer_presentation) else OIApplication.appContext.getString(R.string.place_of_inquiries_presentation)) }
                            ?: (if (gender == TipologiaBene.GENDER.IMMOBILI) OIApplication.appContext.getString(R.string.place_of_offer_presentation) else OIApplication.appContext.getString(R.string.place_of_inquiries_presentation)), offerPlace.uppercase()
                    )
                } ?: addResourceRow(if (gender == TipologiaBene.GENDER.IMMOBILI) R.string.place_of_offer_presentation else R.string.place_of_inquiries_presentation, "-")
                // An idTipoVendita of exactly 3L uses the offer deadline label. Any other id,
                // including null, uses the request deadline label.
                if (vendita.idTipoVendita == 3L) {
                    // Covers four cases. Both dates give "Dal <start>\nal <end>" on two lines, and
                    // neither gives "-". Only a start gives "Dal <start>", and only an end gives
                    // "Fino al <end>". The last branch rechecks dataFineCauzione even though the
                    // earlier tests already imply it is set.
                    if (vendita.dataInizioCauzione != null && vendita.dataFineCauzione != null)
                        addResourceRow(R.string.offer_presentation_deadline, String.format("Dal %s\nal %s", com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataInizioCauzione), com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataFineCauzione)))
                    else
                        if (vendita.dataFineCauzione == null && vendita.dataInizioCauzione == null)
                            addResourceRow(R.string.offer_presentation_deadline, "-")
                        else
                            if (vendita.dataInizioCauzione != null)
                                addResourceRow(R.string.offer_presentation_deadline, String.format("Dal %s", com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataInizioCauzione)))
                            else
                                if (vendita.dataFineCauzione != null)
                                    addResourceRow(R.string.offer_presentation_deadline, String.format("Fino al %s", com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataFineCauzione)))
                } else {
                    // Same four-case date text as the 3L branch, under the request deadline label.
                    if (vendita.dataInizioCauzione != null && vendita.dataFineCauzione != null)
                        addResourceRow(R.string.request_presentation_deadline, String.format("Dal %s\nal %s", com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataInizioCauzione), com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataFineCauzione)))
                    else
                        if (vendita.dataFineCauzione == null && vendita.dataInizioCauzione == null)
                            addResourceRow(R.string.request_presentation_deadline, "-")
                        else
                            if (vendita.dataInizioCauzione != null)
                                addResourceRow(R.string.request_presentation_deadline, String.format("Dal %s", com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataInizioCauzione)))
                            else
                                if (vendita.dataFineCauzione != null)
                                    addResourceRow(R.string.request_presentation_deadline, String.format("Fino al %s", com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataFineCauzione)))
                }
                // The base price and minimum offer rows are skipped when null. Their values are
                // converted to Float before formatCurrency.
                vendita.prezzoBase?.also {
                    addResourceRow(R.string.base_price, formatCurrency(it.toFloat()))
                }
                vendita.offertaMinima?.also {
                    addResourceRow(R.string.minimum_offer, formatCurrency(it.toFloat()))
                }
                // Unlike the prices above, the minimum rise row is always present and shows "-"
                // when rilancioMinimo is null.
                vendita.rilancioMinimo?.let {
                    addDetailRow(
                            OIApplication.appContext.getString(R.string.minimum_rise_in_case_of_tender),
                            formatCurrency(it.toFloat())
                    )
                } ?: addDetailRow(OIApplication.appContext.getString(R.string.minimum_rise_in_case_of_tender), "-")
                // Deposit values are shown as stored strings, with no currency formatting, or "-"
                // when null.
                addDetailRow(OIApplication.appContext.getString(R.string.security_deposit),
                        vendita.depositoCauzionale ?: "-")
                addDetailRow(OIApplication.appContext.getString(R.string.deposit_in_account),
                        vendita.depositoContoSpese ?: "-")
                addDetailRow(OIApplication.appContext.getString(R.string.tender_start_date),
                        vendita.dataInizioGara?.let { com.elmebex.astegiudiziarie.utils.DateUtils.format(it) }
                                ?: "-")
                // Only an explicit true selects the extension template. Null and false both take
                // the plain branch.
                if (vendita.prolungamentoGara == true) {
                    addDetailRow(
                            OIApplication.appContext.getString(R.string.tender_end_date),
                            OIApplication.appContext.getString(R.string.s_salvo_prolungamento).format((if (vendita.dataFineGara != null) com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataFineGara) else null)))
                } else {
                    // Shows the formatted end date, or "-" when dataFineGara is null or formatting
                    // yields null.
                    addDetailRow(
                            OIApplication.appContext.getString(R.string.tender_end_date),
                            if (vendita.dataFineGara != null) com.elmebex.astegiudiziarie.utils.DateUtils.format(vendita.dataFineGara) ?: "-" else "-")
                }
            }
        }
    }

    /**
     * Wide layout. Each CellData holds a left and a right field with upper (label) and lower
     * (value) text. Each addTwoColumnRow appends one row, so the block order sets the display
     * order.
     */
    override fun expandContentWide(vararg arg: Any?) {
        scheda?.also { s ->
            s.vendita?.also { vendita ->
                CellData.create().also { hearingCell ->
                    vendita.dataUdienza?.also {
                        // Both branches set the same heading, so a missing value leaves the label
                        // in place with a null lower label instead of dropping the column.
                        hearingCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.date_and_time_court_hearing))
                        hearingCell.setLeftLowerLabel(com.elmebex.astegiudiziarie.utils.DateUtils.format(it))
                    } ?: kotlin.run {
                        hearingCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.date_and_time_court_hearing))
                        hearingCell.setLeftLowerLabel(null)
                    }
                    vendita.tipoVendita?.also {
                        hearingCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.sale_type))
                        hearingCell.setRightLowerLabel(it.uppercase())
                    } ?: kotlin.run {
                        hearingCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.sale_type))
                        hearingCell.setRightLowerLabel(null)
                    }
                    // Appends the filled cell, so every wide row gets both columns even when both
                    // values are missing.
                    addTwoColumnRow(hearingCell)
                }
                CellData.create().also { placeCell ->
                    vendita.modalitaVendita?.also {
                        placeCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.sale_mode))
                        placeCell.setLeftLowerLabel(it.uppercase())
                    } ?: kotlin.run {
                        placeCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.sale_mode))
                        placeCell.setLeftLowerLabel(null)
                    }
                    vendita.luogoVendita?.also {
                        placeCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.place_of_sale))
                        placeCell.setRightLowerLabel(it.uppercase())
                    } ?: kotlin.run {
                        placeCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.place_of_sale))
                        placeCell.setRightLowerLabel(null)
                    }
                    addTwoColumnRow(placeCell)
                }
                CellData.create().also { offerPlaceCell ->
                    vendita.luogoPresentazioneOfferte?.also {
                        // This cell always uses the inquiries label, whatever the lot's gender.
                        // The narrow layout chooses between the offer and inquiries labels
                        // instead.
                        offerPlaceCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.place_of_inquiries_presentation))
                        offerPlaceCell.setLeftLowerLabel(it.uppercase())
                    } ?: kotlin.run {
                        offerPlaceCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.place_of_inquiries_presentation))
                        offerPlaceCell.setLeftLowerLabel(null)
                    }
                    // Shows only the start of the offer period here. The end date goes into the
                    // next cell's left column.
                    vendita.dataInizioCauzione?.also {
                        offerPlaceCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.inizio_presentazione_offerte))
                        offerPlaceCell.setRightLowerLabel(com.elmebex.astegiudiziarie.utils.DateUtils.format(it))
                    } ?: kotlin.run {
                        offerPlaceCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.inizio_presentazione_offerte))
                        offerPlaceCell.setRightLowerLabel(null)
                    }
                    addTwoColumnRow(offerPlaceCell)
                }
                CellData.create().also { deadlineCell ->
                    vendita.dataFineCauzione?.also {
                        // Uses the same 3L rule as the narrow layout, with a null idTipoVendita
                        // falling back to the request deadline label.
                        deadlineCell.setLeftUpperLabel(vendita.idTipoVendita?.let { if (it == 3L) OIApplication.appContext.getString(R.string.offer_presentation_deadline) else OIApplication.appContext.getString(R.string.request_presentation_deadline) }
                                ?: OIApplication.appContext.getString(R.string.request_presentation_deadline))
                        deadlineCell.setLeftLowerLabel(com.elmebex.astegiudiziarie.utils.DateUtils.format(it))
                    } ?: kotlin.run {
                        deadlineCell.setLeftUpperLabel(vendita.idTipoVendita?.let { if (it == 3L) OIApplication.appContext.getString(R.string.offer_presentation_deadline) else OIApplication.appContext.getString(R.string.request_presentation_deadline) }
                                ?: OIApplication.appContext.getString(R.string.request_presentation_deadline))
                        deadlineCell.setLeftLowerLabel(null)
                    }
                    vendita.prezzoBase?.also {
                        deadlineCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.base_price))
                        deadlineCell.setRightLowerLabel(formatCurrency(it.toFloat()))
                    } ?: kotlin.run {
                        deadlineCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.base_price))
                        deadlineCell.setRightLowerLabel(null)
                    }
                    addTwoColumnRow(deadlineCell)
                }
                CellData.create().also { minimumCell ->
                    vendita.offertaMinima?.also {
                        minimumCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.minimum_offer))
                        minimumCell.setLeftLowerLabel(formatCurrency(it.toFloat()))
                    } ?: kotlin.run {
                        minimumCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.minimum_offer))
                        minimumCell.setLeftLowerLabel(null)
                    }
                    vendita.rilancioMinimo?.also {
                        minimumCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.minimum_rise_in_case_of_tender))
                        minimumCell.setRightLowerLabel(formatCurrency(it.toFloat()))
                    } ?: kotlin.run {
                        minimumCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.minimum_rise_in_case_of_tender))
                        minimumCell.setRightLowerLabel(null)
                    }
                    addTwoColumnRow(minimumCell)
                }
                CellData.create().also { depositCell ->
                    vendita.depositoCauzionale?.also {
                        depositCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.security_deposit))
                        depositCell.setLeftLowerLabel(it)
                    } ?: kotlin.run {
                        depositCell.setLeftUpperLabel(OIApplication.appContext.getString(R.string.security_deposit))
                        depositCell.setLeftLowerLabel(null)
                    }
                    // The right half is set without a null check, so a missing depositoContoSpese
                    // reaches the cell as null.
                    depositCell.setRightUpperLabel(OIApplication.appContext.getString(R.string.deposit_in_account))
                    depositCell.setRightLowerLabel(vendita.depositoContoSpese)
                    addTwoColumnRow(depositCell)
                }
                // Tender dates are added as two single-column detail rows after the two-column
                // rows. They appear only when both start and end are present, so if either is
                // missing, neither row is shown.
                CellData.create().also { tenderCell ->
                    if (vendita.dataInizioGara != null && vendita.dataFineGara != null) {
                        addDetailRow(OIApplication.appContext.getString(R.string.tender_start_date), com.elmebex.astegiudiziarie.utils.DateUtils.formatRange(vendita.dataInizioGara, vendita.dataInizioGara))
                        addDetailRow(OIApplication.appContext.getString(R.string.tender_end_date), com.elmebex.astegiudiziarie.utils.DateUtils.formatRange(vendita.dataFineGara, vendita.dataFineGara))
                    }
                }
            }
        }
    }

    /**
     * Sets the section button title, then picks the wide layout when DeviceProperties.isTablet reports
     * true for the app resources, and the narrow one otherwise.
     */
    fun populateSaleData() {
        // The title is set before either layout runs, so it appears even when scheda or vendita is
        // null and no rows follow.
        itemView.findViewById<Button>(R.id.button_collapse).text = OIApplication.appContext.getString(R.string.sale_data)
        // DeviceProperties comes from the Google Play services common library and decides the
        // layout from the application Resources.
        if (DeviceProperties.isTablet(OIApplication.appContext.resources))
            expandContentWide()
        else
            expandContent()
    }

}
