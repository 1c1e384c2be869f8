/*
 * Formats a kotlinx LocalDate by converting it to java.time and applying a DateTimeFormatter
 * pattern such as yyyy-MM-dd.
 */
package dzx.chan.client.ext

import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import java.time.format.DateTimeFormatter

object LocalDateFormatter {
    fun formatLocalDate(value: LocalDate, pattern: String): String = value.toJavaLocalDate().format(DateTimeFormatter.ofPattern(pattern))
}
