/*
 * Turns chart float values into text by widening them to Double and formatting them with the
 * shared PreviousSalesAdapter.curfin.
 */
package app.adapter

import com.github.mikephil.charting.formatter.ValueFormatter

internal class CurrencyAxisFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return PreviousSalesAdapter.curfin.format(value.toDouble())
    }
}
