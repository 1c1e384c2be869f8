/*
 * Gives the current time as a local date-time in a fixed UTC+8 zone, with no daylight-saving
 * shifts.
 */
package app.chan.client.chart.model

import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

object ChinaTimes {
val chinaZone = FixedOffsetTimeZone(UtcOffset(hours = 8))

fun nowLocal(): LocalDateTime = Clock.System.now().toLocalDateTime(chinaZone)
}
