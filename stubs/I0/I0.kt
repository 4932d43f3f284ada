// Stand-in for the outside date-time helper that CardValidator uses, written from its callers.
package I0

import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.time.temporal.ChronoField
import java.util.Locale

object A_2 {

    // An xs:dateTime: a local date and time, optionally followed by "Z" or an offset such as "+02:00"
    private val XS_DATE_TIME: DateTimeFormatter = DateTimeFormatterBuilder()
        .parseCaseInsensitive()
        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        .optionalStart()
        .appendOffsetId()
        .optionalEnd()
        .toFormatter(Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)

    /**
     * Parses an xs:dateTime into milliseconds since the epoch. A value without a zone is taken as
     * UTC. A null or malformed value throws IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun M(text: String?): Long {
        if (text == null) {
            throw IOException("Invalid date/time format: null")
        }
        try {
            val parsed = XS_DATE_TIME.parse(text.trim())
            val offset = if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
                ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS))
            } else {
                ZoneOffset.UTC
            }
            return LocalDateTime.from(parsed).toInstant(offset).toEpochMilli()
        } catch (e: DateTimeParseException) {
            throw IOException("Invalid date/time format: $text", e)
        }
    }
}
