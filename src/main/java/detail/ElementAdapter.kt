/*
 * Drives the lot detail RecyclerView. Each Element's ElementType ordinal serves as its view type,
 * onCreateViewHolder maps that back to a holder and layout, and onBindViewHolder dispatches on the
 * holder's class. createElements builds the list from the shared SchedaDettaglioModel.scheda, and
 * updateElements swaps in a new list and redraws everything. The activity and the download
 * callback are handed to holders as they are created.
 */
package detail

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.auction.detail.AssetDetailHolder
import app.auction.detail.DetailActionsHolder
import app.auction.detail.Element
import app.auction.detail.ElementType
import app.auction.detail.LotDetailHolder
import app.auction.detail.LotDetailViewHolder
import app.auction.detail.ProcedureDetailHolder
import app.auction.detail.ReportErrorCellHolder
import app.auction.detail.SaleDetailHolder
import app.auction.detail.ServiziOnlineViewHolder
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel

/**
 * Cells of the lot detail screen, one per element, each built by the holder of its ElementType
 * from SchedaDettaglioModel.scheda.
 */
class ElementAdapter(
    private var elements: ArrayList<Element>,
    val activity: AppCompatActivity,
    val onNotesClickListener: () -> Unit,
    val onElementClickListener: (Element) -> Unit,
    // Receives the lot id and a callback to run once the zip request has finished
    val downloadZipCallback: (Long, () -> Unit) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One inflater, taken from the activity's context, is reused for every cell.
     */
    private val inflater = LayoutInflater.from(activity)

    /**
     * One element of each type, in display order; none when no scheda is loaded.
     */
    fun createElements(): ArrayList<Element> {
        // Without a loaded scheda the list is empty, so the RecyclerView shows no cells.
        val scheda = SchedaDettaglioModel.scheda ?: return ArrayList()
        // Follows the enum's declaration order with one element per constant. The exhaustive when
        // below lists eight constants, so a loaded scheda gives eight cells.
        return ElementType.values().mapTo(ArrayList()) { Element(it, scheda) }
    }

    fun updateElements(elements: ArrayList<Element>) {
        this.elements = elements
        // Rebinds every cell, since no per-item difference is computed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = elements.size

    /**
     * For example, SALE has ordinal 5 and becomes view type 5. onCreateViewHolder converts back
     * through the same values() order, so the two stay consistent even if the enum is reordered.
     */
    override fun getItemViewType(position: Int) = elements[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // This when covers every ElementType without an else branch, so adding a constant fails
        // compilation until it gets a holder here.
        return when (ElementType.values()[viewType]) {
            ElementType.LOT_HEADER -> LotDetailHolder(activity, inflater.inflate(R.layout.cell_scheda_dettaglio_lot_header, parent, false))
            ElementType.ONLINE_SERVICES -> ServiziOnlineViewHolder(inflater.inflate(R.layout.cell_scheda_dettaglio_online_services, parent, false), downloadZipCallback)
            ElementType.ACTIONS -> DetailActionsHolder(inflater.inflate(R.layout.cell_scheda_dettaglio_actions, parent, false))
            // Four types share the section layout, and only the holder class tells them apart;
            // that class is also what onBindViewHolder dispatches on.
            ElementType.LOT_DETAILS -> LotDetailViewHolder(inflater.inflate(R.layout.cell_scheda_dettaglio_section, parent, false))
            ElementType.ASSETS -> AssetDetailHolder(inflater.inflate(R.layout.cell_scheda_dettaglio_section, parent, false))
            ElementType.SALE -> SaleDetailHolder(inflater.inflate(R.layout.cell_scheda_dettaglio_section, parent, false))
            ElementType.PROCEDURE -> ProcedureDetailHolder(activity, inflater.inflate(R.layout.cell_scheda_dettaglio_section, parent, false))
            ElementType.REPORT_ERROR -> ReportErrorCellHolder(inflater.inflate(R.layout.cell_scheda_dettaglio_report_error, parent, false), activity)
        }
    }

    /**
     * Section cells are emptied first, so a rebound holder does not show its rows twice.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch goes by holder class, not by position: each holder reads its own data, so
        // position is not used here.
        when (holder) {
            is LotDetailHolder -> holder.bind()
            is ServiziOnlineViewHolder -> holder.bind(activity)
            is DetailActionsHolder -> holder.bind(activity)
            is LotDetailViewHolder -> { holder.clearContent(); holder.setupCollapseButton() }
            is AssetDetailHolder -> { holder.clearContent(); holder.setupHeader() }
            is SaleDetailHolder -> { holder.clearContent(); holder.populateSaleData() }
            is ProcedureDetailHolder -> { holder.clearContent(); holder.setupCollapseButton() }
            is ReportErrorCellHolder -> holder.bindReportButton()
        }
    }
}
