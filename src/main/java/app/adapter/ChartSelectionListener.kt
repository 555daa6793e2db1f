package app.adapter

import c0.c_2
import com.github.mikephil.charting.data.Entry
import com.elmebex.astegiudiziarie.comms.model.VenditaPrecedente
import f0.d_2

internal class ChartSelectionListener(val owner: PreviousSalesAdapter) : d_2 {

    /**
     * Reports -1 to signal that nothing is selected.
     */
    override fun a() {
        owner.selectionListener.invoke(-1)
    }

    /**
     * Only entries whose payload is a VenditaPrecedente found in owner.sales are reported.
     * Anything else is ignored silently.
     */
    override fun b(e: Entry?, h: c_2?) {
        e?.a()?.let {
            if (it is VenditaPrecedente) {
                val index = owner.sales.indexOf(it)

                if (index != -1) {
                    owner.selectionListener.invoke(index)
                }
            }
        }
    }
}
