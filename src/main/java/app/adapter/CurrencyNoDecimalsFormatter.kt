/*
 * Turns chart float values into text by widening them to Double and formatting them with the
 * shared PreviousSalesAdapter.curfinNoDecimals.
 */
package app.adapter

import com.github.mikephil.charting.formatter.ValueFormatter

internal class CurrencyNoDecimalsFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return PreviousSalesAdapter.curfinNoDecimals.format(value.toDouble())
    }
}
