/*
 * Gson deserializer that tries the server's date-time pattern, then the date-only one, and returns
 * the first that parses.
 */
package json

import com.elmebex.astegiudiziarie.utils.DAY_PATTERN
import com.elmebex.astegiudiziarie.utils.SERVER_PATTERN
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reads the server's dates: date and time, or a date alone. */
class DateDeserializer : JsonDeserializer<Date> {

    /**
     * The order matters. parse ignores trailing characters, so trying DAY_PATTERN first would
     * accept a date-time text and silently drop its time.
     */
    private val patterns = arrayOf(SERVER_PATTERN, DAY_PATTERN)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val text = json.asString
        for (pattern in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.ITALY).parse(text)!!
            } catch (e: ParseException) {
            }
        }
        throw JsonParseException("Unparseable date: $text")
    }
}
