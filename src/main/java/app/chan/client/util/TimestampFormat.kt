/*
 * Renders a LocalDateTime as zero-padded year-month-day hour:minute:second.millis text. For
 * example, 9:05:03 with 42,500,000 nanoseconds ends in 09:05:03.042.
 */
@file:JvmName("TimestampFormat")

package app.chan.client.util

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.number

fun format(time: LocalDateTime): String {
    // Integer division truncates, so 999,999,999 ns gives 999 and never rounds up to the next
    // second.
    val millis = time.nanosecond / 1_000_000
    val builder = StringBuilder()
    // Years beyond four digits print in full, because padStart only adds characters.
    builder.append(time.year.toString().padStart(4, '0'))
    builder.append('-')
    builder.append(time.month.number.toString().padStart(2, '0'))
    builder.append('-')
    builder.append(time.day.toString().padStart(2, '0'))
    builder.append(' ')
    builder.append(time.hour.toString().padStart(2, '0'))
    builder.append(':')
    builder.append(time.minute.toString().padStart(2, '0'))
    builder.append(':')
    builder.append(time.second.toString().padStart(2, '0'))
    builder.append('.')
    builder.append(millis.toString().padStart(3, '0'))
    return builder.toString()
}
