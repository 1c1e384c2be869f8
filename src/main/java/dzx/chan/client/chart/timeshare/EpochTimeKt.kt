/*
 * Converts an epoch-seconds Long to a wall-clock LocalDateTime in the China time zone from
 * ChinaTimes.
 */
package dzx.chan.client.chart.timeshare

import app.chan.client.chart.model.ChinaTimes

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toLocalDateTime

import kotlin.time.Instant

fun Long.asEpochSecondsToChinaLocal(): LocalDateTime = Instant.fromEpochSeconds(this)
    .toLocalDateTime(ChinaTimes.chinaZone)
