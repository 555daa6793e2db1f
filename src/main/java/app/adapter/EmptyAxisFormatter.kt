/*
 * Hides axis labels by giving every axis value an empty string as its label.
 */
package app.adapter

import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.components.AxisBase

internal class EmptyAxisFormatter : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        return ""
    }
}
