package app.adapter

import b0.e_2
import java.util.Calendar
import java.util.Date
import z.a_2

internal class MonthYearAxisFormatter : e_2() {
    /**
     * Reads value as epoch milliseconds and prints the abbreviated month and two-digit year.
     */
    override fun a(value: Float, axis: a_2?): String {
        val date = Date(value.toLong())
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date.time
        return String.format("%tb %ty", calendar, calendar)
    }
}
