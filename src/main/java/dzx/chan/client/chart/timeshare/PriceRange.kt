package dzx.chan.client.chart.timeshare

/**
 * 中枢内各笔的公共价格带（top 为上沿，bottom 为下沿）。
 */
data class PriceRange(val top: Double, val bottom: Double)
