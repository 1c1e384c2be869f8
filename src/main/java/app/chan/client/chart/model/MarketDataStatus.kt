/*
 * Three optional timestamps default to null, and the refresh failure flag defaults to false.
 */
package app.chan.client.chart.model

import kotlinx.datetime.LocalDateTime

data class MarketDataStatus(
    val asOf: LocalDateTime? = null,
    val validUntil: LocalDateTime? = null,
    val checkedAt: LocalDateTime? = null,
    val refreshFailed: Boolean = false
)
