/*
 * Fills an auction lot's detail cell with labelled rows read from the inherited lotto.
 * setupCollapseButton is the entry point. It titles the collapse button, then picks either the
 * tablet layout or the phone layout. The tablet layout pairs fields two per row through CellData,
 * while the phone layout adds one row per field. Both start with a section header from the lot
 * description and cover the same six labels: address, lot, asset number, type, category and
 * estimation value.
 */
package app.auction.detail

import com.elmebex.astegiudiziarie.R
import android.view.View
import android.widget.Button
import com.google.android.gms.common.util.DeviceProperties
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper

class LotDetailViewHolder(view: View) : DetailCellHolder(view) {

    /**
     * Joins street, municipality and the province code in brackets. For example, "Via Roma 1",
     * "Milano" and "MI" give "Via Roma 1, Milano (MI)". A null municipality or province is
     * formatted as the text null.
     */
    private fun formatAddress(address: String): String {
        return String.format(
            "%s, %s %s",
            address, lotto?.comune, lotto?.siglaProvincia?.let {
                "(${it})"
            })
    }

    /**
     * Phone layout: the address, lot, type and category rows are added only when their field is
     * set, but the asset number and estimation value rows are always added.
     */
    override fun expandContent(vararg arg: Any?) {
        addSectionHeader(null, lotto?.descrizione)
        lotto?.indirizzo?.let { addResourceRow(R.string.address, formatAddress(it)) }
        lotto?.numeroLotto?.let { addResourceRow(R.string.lot, it) }
        // When lotto or beni is null, the safe-call chain yields null and toString turns it into
        // the text null.
        addResourceRow(R.string.asset_number, lotto?.beni?.size.toString())
        lotto?.idTipologia?.let {
            addDetailRow(
                OIApplication.appContext.getString(R.string.type),
                TipologiaBeneHelper.genderFromTypology(it)?.name ?: notAvailable
            )
        }
        if (lotto?.tipologia != null) addResourceRow(
            R.string.category,
            lotto?.tipologia ?: "-"
        )
        addResourceRow(R.string.estimation_value, notAvailable)
    }

    override fun expandContentWide(vararg arg: Any?) {
        addSectionHeader(null, lotto?.descrizione)

        //Address row
        var cellData = CellData.create()
        // Each half of a wide row keeps its upper label even when the value is missing, so all
        // three two-column rows are always added, with absent values left as a null lower label.
        lotto?.indirizzo?.let {
            cellData.setLeftUpperLabel(OIApplication.appContext.getString(R.string.address))
            cellData.setLeftLowerLabel(formatAddress(it))
        } ?: run {
            cellData.setLeftUpperLabel(OIApplication.appContext.getString(R.string.address))
            cellData.setLeftLowerLabel(null)
        }
        lotto?.numeroLotto?.let {
            cellData.setRightUpperLabel(OIApplication.appContext.getString(R.string.lot))
            cellData.setRightLowerLabel(it)
        } ?: run {
            cellData.setRightUpperLabel(OIApplication.appContext.getString(R.string.lot))
            cellData.setRightLowerLabel(null)
        }
        addTwoColumnRow(cellData)

        //Property row
        cellData = CellData.create()
        // also returns its receiver, so this block runs even on a null size and first sets the
        // text null; the run branch then replaces it with null. With three assets the lower label
        // is 3.
        lotto?.beni?.size.also {
            cellData.setLeftUpperLabel(OIApplication.appContext.getString(R.string.asset_number))
            cellData.setLeftLowerLabel(it.toString())
        } ?: run {
            cellData.setLeftUpperLabel(OIApplication.appContext.getString(R.string.asset_number))
            cellData.setLeftLowerLabel(null)
        }
        lotto?.idTipologia?.let {
            cellData.setRightUpperLabel(OIApplication.appContext.getString(R.string.type))
            cellData.setRightLowerLabel(
                TipologiaBeneHelper.genderFromTypology(it)?.name ?: notAvailable
            )
        } ?: run {
            cellData.setRightUpperLabel(OIApplication.appContext.getString(R.string.type))
            cellData.setRightLowerLabel(null)
        }
        addTwoColumnRow(cellData)

        //Asset row
        cellData = CellData.create()
        lotto?.tipologia?.let {
            cellData.setLeftUpperLabel(OIApplication.appContext.getString(R.string.category))
            cellData.setLeftLowerLabel(lotto?.tipologia ?: "-")
        } ?: run {
            cellData.setLeftUpperLabel(OIApplication.appContext.getString(R.string.category))
            cellData.setLeftLowerLabel(null)
        }
        lotto?.idTipologia?.let {
            cellData.setRightUpperLabel(OIApplication.appContext.getString(R.string.estimation_value))
            cellData.setRightLowerLabel(null)
        } ?: run {
            cellData.setRightUpperLabel(OIApplication.appContext.getString(R.string.estimation_value))
            cellData.setRightLowerLabel(null)
        }
        addTwoColumnRow(cellData)
    }

    fun setupCollapseButton() {
        itemView.findViewById<Button>(com.elmebex.astegiudiziarie.R.id.button_collapse)
            .setText(OIApplication.appContext.getString(R.string.lot_details))
        // The button text is set before this choice on every device; only tablets get the
        // two-column layout.
        if (DeviceProperties.isTablet(OIApplication.appContext.resources)) {
            expandContentWide()
        } else {
            expandContent()
        }
    }
}
