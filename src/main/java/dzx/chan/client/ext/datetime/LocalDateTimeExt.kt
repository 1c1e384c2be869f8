package dzx.chan.client.ext.datetime

import app.chan.client.chart.model.ChinaTimes
import dzx.chan.client.chart.timeshare.asEpochSecondsToChinaLocal
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.datetime.toKotlinLocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalQueries

/** The current wall-clock time in China (UTC+8). */
fun LocalDateTime.Companion.currentDateTime(): LocalDateTime = ChinaTimes.nowLocal()

/** Epoch seconds as China local time. */
fun LocalDateTime.Companion.fromEpochSeconds(epochSeconds: Long): LocalDateTime = epochSeconds.asEpochSecondsToChinaLocal()

/**
 * Parses [text] with a java.time [pattern]. A pattern without a date takes today's China date, one
 * without a time takes midnight; text that does not match gives null.
 */
fun LocalDateTime.Companion.parseDateTime(text: String, pattern: String): LocalDateTime? {
    val parsed = runCatching { DateTimeFormatter.ofPattern(pattern).parse(text) }.getOrNull() ?: return null
    val date = parsed.query(TemporalQueries.localDate())?.toKotlinLocalDate() ?: currentDateTime().date
    val time = parsed.query(TemporalQueries.localTime())?.toKotlinLocalTime() ?: LocalTime(0, 0)
    return LocalDateTime(date, time)
}

fun LocalDateTime.formatDateTime(pattern: String): String = toJavaLocalDateTime().format(DateTimeFormatter.ofPattern(pattern))

/** The date as yyyyMMdd, e.g. 2024-05-06 gives 20240506. */
fun LocalDateTime.toDateInt(): Int = year * 10_000 + month.ordinal.plus(1) * 100 + day

/** The last nanosecond of this date. */
fun LocalDateTime.endOfDay(): LocalDateTime = LocalDateTime(date, LocalTime(23, 59, 59, 999_999_999))
