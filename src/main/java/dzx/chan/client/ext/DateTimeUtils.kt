package dzx.chan.client.ext

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toJavaLocalDateTime
import java.time.format.DateTimeFormatter

object DateTimeUtils {
    /** [pattern] as in java.time, e.g. "yyyy-MM-dd HH:mm:ss". */
    fun formatDateTime(value: LocalDateTime, pattern: String): String =
        value.toJavaLocalDateTime().format(DateTimeFormatter.ofPattern(pattern))
}

object LocalDateFormatter {
    /** [pattern] as in java.time, e.g. "yyyy-MM-dd". */
    fun formatLocalDate(value: LocalDate, pattern: String): String =
        value.toJavaLocalDate().format(DateTimeFormatter.ofPattern(pattern))
}
