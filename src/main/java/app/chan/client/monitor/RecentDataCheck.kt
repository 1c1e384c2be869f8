package app.chan.client.monitor

import app.chan.client.chart.model.MarketData

/**
 * Returns true when any [MarketData.time] in [currentData] is at or after
 * the structural time of [log].
 */
internal class RecentDataCheck(
    private val log: MonitorLog,
) {
    /**
     * Empty currentData gives false; a time equal to structuralTime counts as recent.
     */
    suspend fun hasRecentData(currentData: List<MarketData>): Boolean =
        currentData.any { it.time >= log.structuralTime }
}
