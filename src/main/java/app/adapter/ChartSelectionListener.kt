package app.adapter

import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.data.Entry
import com.elmebex.astegiudiziarie.comms.model.VenditaPrecedente
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

internal class ChartSelectionListener(val owner: PreviousSalesAdapter) : OnChartValueSelectedListener {

    /**
     * Reports -1 to signal that nothing is selected.
     */
    override fun onNothingSelected() {
        owner.selectionListener.invoke(-1)
    }

    /**
     * Only entries whose payload is a VenditaPrecedente found in owner.items are reported.
     * Anything else is ignored silently.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        e?.data?.let {
            if (it is VenditaPrecedente) {
                val index = owner.items.indexOf(it)

                if (index != -1) {
                    owner.selectionListener.invoke(index)
                }
            }
        }
    }
}
