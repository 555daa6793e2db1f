package app.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.VenditaPrecedente
import com.elmebex.astegiudiziarie.utils.DateFormatter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import java.text.NumberFormat
import java.util.Locale

/**
 * Lists the previous sales of a lot in the order of items and drives the price chart that sits
 * above the list (R.id.chart, a sibling of the RecyclerView): one point per dated and priced sale,
 * in the date order of reversedItems. Tapping a row calls onClick and then highlights that sale's
 * point; tapping a point calls selectionListener with the sale's index in items (-1 when the
 * chart clears its selection).
 */
class PreviousSalesAdapter(
    val items: List<VenditaPrecedente>,
    private val reversedItems: List<VenditaPrecedente>,
    val onClick: (VenditaPrecedente) -> Unit,
    val selectionListener: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Italian euro amounts, whatever the device locale; the chart's labels use them too.
         */
        val curfin: NumberFormat = NumberFormat.getCurrencyInstance(Locale.ITALY)
        val curfinNoDecimals: NumberFormat = NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
            maximumFractionDigits = 0
        }
    }

    private val inflater = LayoutInflater.from(OIApplication.appContext)

    /**
     * Sales without a date or a price have no place on the chart; they are only listed.
     */
    private val entries = reversedItems
        .filter { it.dataVendita != null && it.prezzoBase != null }
        .map { Entry(it.dataVendita!!.time.toFloat(), it.prezzoBase!!, it) }

    private var chart: LineChart? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        chart = (recyclerView.parent as? View)?.findViewById<LineChart>(R.id.chart)?.also { setupChart(it) }
    }

    private fun setupChart(chart: LineChart) {
        val context = OIApplication.appContext
        val blue = ContextCompat.getColor(context, R.color.asteGiudiziarieBlue)
        val dataSet = LineDataSet(entries, context.getString(R.string.base_price))
        dataSet.color = blue
        dataSet.circleColor = blue
        dataSet.highLightColor = ContextCompat.getColor(context, R.color.lightGrey)
        dataSet.valueFormatter = CurrencyNoDecimalsFormatter()

        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.valueFormatter = MonthYearAxisFormatter()
        chart.axisLeft.valueFormatter = CurrencyAxisFormatter()
        chart.axisRight.valueFormatter = EmptyAxisFormatter()
        chart.axisRight.setDrawGridLines(false)
        chart.description.isEnabled = false
        chart.setNoDataText(context.getString(R.string.no_elements_to_show))
        chart.data = if (entries.isEmpty()) null else LineData(dataSet)
        chart.setOnChartValueSelectedListener(ChartSelectionListener(this))
        highlightSelected()
    }

    /**
     * Puts the chart's highlight on the selected sale, or clears it when no charted sale is
     * selected. The chart's listener is not called, so the host hears nothing back.
     */
    private fun highlightSelected() {
        val selected = items.firstOrNull { it.selected }
        val entry = entries.firstOrNull { it.data === selected }
        chart?.highlightValue(entry?.let { Highlight(it.x, it.y, 0) })
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.cell_vendita_precedente, parent, false)
        // The sale is read from the tag that bind sets, so a recycled row reports the sale it
        // shows. onClick updates the selection before the chart follows it.
        view.setOnClickListener {
            onClick(view.tag as VenditaPrecedente)
            highlightSelected()
        }
        return SaleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SaleViewHolder).bind(items[position])
    }

    class SaleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(sale: VenditaPrecedente) {
            itemView.tag = sale
            val context = itemView.context
            itemView.findViewById<TextView>(R.id.date).text =
                sale.dataVendita?.let { DateFormatter.format(DateUtils(), it) }
            itemView.findViewById<TextView>(R.id.sale_type).text = sale.tipoVendita
            itemView.findViewById<TextView>(R.id.price).text =
                sale.prezzoBase?.let { curfin.format(it.toDouble()) } ?: context.getString(R.string.prezzo_nd)
            itemView.setBackgroundColor(
                ContextCompat.getColor(context, if (sale.selected) R.color.very_light_blue else R.color.white)
            )
        }
    }
}
