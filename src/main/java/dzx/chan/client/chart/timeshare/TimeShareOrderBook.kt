/*
 * Holds buy and sell price levels with volume totals, commission ratio and commission difference.
 */
package dzx.chan.client.chart.timeshare

internal data class TimeShareOrderBook(
    val sellLevels: List<TimeShareOrderBookLevel>,
    val buyLevels: List<TimeShareOrderBookLevel>,
    val buyVolumeTotal: Double,
    val sellVolumeTotal: Double,
    val commissionRatio: Double,
    val commissionDifference: Double,
)
