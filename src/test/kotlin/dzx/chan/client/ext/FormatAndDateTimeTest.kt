/*
 * Checks number formatting with fixed decimals and Chinese units, weekday names taken from date
 * text, and LocalDateTime parsing with its defaults when the date or time is missing.
 */
package dzx.chan.client.ext

import app.chan.client.chart.model.ChinaTimes
import dzx.chan.client.ext.datetime.endOfDay
import dzx.chan.client.ext.datetime.parseDateTime
import dzx.chan.client.ext.datetime.toDateInt
import dzx.chan.client.ext.format.chineseWeekdayOf
import dzx.chan.client.ext.format.formatLargeNumber
import dzx.chan.client.ext.format.formatNumber
import kotlinx.datetime.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FormatAndDateTimeTest {

    @Test
    fun `numbers are formatted with the given decimals and large ones with units`() {
        assertEquals("3.00", 3.0.formatNumber(2))
        assertEquals("12.3", formatNumber(12.345, 1))
        // Values under ten thousand keep plain digits. 12345 becomes 1.23 with 万, ten thousand,
        // and -250000000 becomes -2.50 with 亿, a hundred million.
        assertEquals("9999", 9_999L.formatLargeNumber(2))
        assertEquals("1.23万", 12_345L.formatLargeNumber(2))
        assertEquals("-2.50亿", formatLargeNumber(-250_000_000L, 2))
    }

    @Test
    fun `weekday of a date text`() {
        // 周一 is Monday and 周日 Sunday; a trailing time is ignored.
        assertEquals("周一", chineseWeekdayOf("2024-05-06"))
        assertEquals("周日", chineseWeekdayOf("2024-05-12 10:30"))
        // Text without a full day gives the empty string.
        assertEquals("", chineseWeekdayOf("2024-05"))
    }

    @Test
    fun `parsing fills a missing date with today in China and a missing time with midnight`() {
        val open = LocalDateTime.parseDateTime("09:30:00", "HH:mm:ss")!!
        // The missing date is taken from the current China-time clock.
        assertEquals(ChinaTimes.nowLocal().date, open.date)
        assertEquals(9, open.hour)
        assertEquals(30, open.minute)

        val day = LocalDateTime.parseDateTime("2024-05-06", "yyyy-MM-dd")!!
        assertEquals(LocalDateTime(2024, 5, 6, 0, 0), day)
        assertEquals(20240506, day.toDateInt())
        // The end of the day is the last nanosecond before midnight.
        assertEquals(LocalDateTime(2024, 5, 6, 23, 59, 59, 999_999_999), day.endOfDay())

        // Text that does not fit the pattern yields null.
        assertNull(LocalDateTime.parseDateTime("9:30", "yyyy-MM-dd"))
    }
}
