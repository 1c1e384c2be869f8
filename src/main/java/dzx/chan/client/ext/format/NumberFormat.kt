package dzx.chan.client.ext.format

import kotlinx.datetime.LocalDate
import kotlin.math.abs

/** Formats with exactly [precision] decimals: 3.0 with 2 gives "3.00", 12.345 with 1 gives "12.3". */
fun Double.formatNumber(precision: Int = 2): String = "%.${precision.coerceAtLeast(0)}f".format(this)

@JvmName("formatNumberOf")
fun formatNumber(value: Double, precision: Int = 2): String = value.formatNumber(precision)

/**
 * Compact text with 万/亿 units: 12_345 with 2 decimals gives "1.23万", 250_000_000 gives "2.50亿";
 * below 10 000 the whole number is printed as is.
 */
fun Long.formatLargeNumber(precision: Int = 2): String = when {
    abs(this) >= 100_000_000L -> (this / 100_000_000.0).formatNumber(precision) + "亿"
    abs(this) >= 10_000L -> (this / 10_000.0).formatNumber(precision) + "万"
    else -> toString()
}

@JvmName("formatLargeNumberOf")
fun formatLargeNumber(value: Long, precision: Int = 2): String = value.formatLargeNumber(precision)

/**
 * Weekday of a "yyyy-MM-dd..." time text, e.g. "2024-05-06" gives "周一"; text without a full date
 * gives "".
 */
fun chineseWeekdayOf(time: String): String {
    val date = runCatching { LocalDate.parse(time.take(10)) }.getOrNull() ?: return ""
    return "周" + "一二三四五六日"[date.dayOfWeek.ordinal]
}
