/*
 * Labels an axis whose values are epoch milliseconds with the abbreviated month name and two-digit
 * year, using the default time zone and locale.
 */
package app.adapter

import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Calendar
import java.util.Date
import com.github.mikephil.charting.components.AxisBase

internal class MonthYearAxisFormatter : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val date = Date(value.toLong())
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date.time
        return String.format("%tb %ty", calendar, calendar)
    }
}
