package com.elmebex.astegiudiziarie.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import android.text.format.DateUtils as AndroidDateUtils

/** The server's form of a date and time. */
const val SERVER_PATTERN = "yyyy-MM-dd'T'H:m:s"
/** The form of a date shown to the user. */
const val DISPLAY_PATTERN = "dd/MM/yyyy"
/** The form of a date-only value of the search parameters. */
const val DAY_PATTERN = "yyyy-MM-dd"

private fun parse(value: String?, pattern: String): Date? =
    value?.let { try { SimpleDateFormat(pattern, Locale.ITALY).parse(it) } catch (e: ParseException) { null } }

private fun display(date: Date, pattern: String = DISPLAY_PATTERN): String = SimpleDateFormat(pattern, Locale.ITALY).format(date)

/** A server date (given pattern) as the user reads it, or the text itself when it does not parse. */
fun formatDate(utils: AndroidDateUtils, value: String, pattern: String = DAY_PATTERN): String =
    parse(value, pattern)?.let { display(it) } ?: value

/** The time of a server date, through a String.format pattern such as "%tR". */
fun formatTime(utils: AndroidDateUtils, value: String, pattern: String, format: String): String =
    parse(value, pattern)?.let { format.format(it) } ?: ""

@JvmName("formatServerDate")
fun AndroidDateUtils.formatDate(value: String?, pattern: String): String? = parse(value, pattern)?.let { display(it) }

/** A moment in the server's form. */
fun AndroidDateUtils.formatDate(millis: Long): String = display(Date(millis), SERVER_PATTERN)

fun AndroidDateUtils.parseDate(value: String?, pattern: String): Calendar? =
    parse(value, pattern)?.let { date -> Calendar.getInstance().also { it.time = date } }

object DateFormatter {
    /** A day as the date picker writes it. */
    fun format(utils: AndroidDateUtils, date: Date): String = display(date, "dd-MM-yyyy")

    fun formatDate(utils: AndroidDateUtils, millis: Long): String = utils.formatDate(millis)
}

/** Server dates of a sale, as the detail sheet shows them. */
object DateUtils {
    fun format(value: String?): String? = parse(value, SERVER_PATTERN)?.let { display(it, "$DISPLAY_PATTERN HH:mm") }

    fun formatRange(from: String?, to: String?): String? {
        val start = format(from) ?: return null
        val end = format(to)
        return if (end == null || end == start) start else "$start - $end"
    }
}
