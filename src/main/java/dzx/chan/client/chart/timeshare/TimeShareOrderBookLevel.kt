/*
 * One order-book price level; its price and volume may be absent.
 */
package dzx.chan.client.chart.timeshare

internal data class TimeShareOrderBookLevel(val level: Int, val price: Double?, val volume: Double?)
