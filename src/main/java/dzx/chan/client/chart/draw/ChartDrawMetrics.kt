/*
 * Pixel sizes from createDrawMetrics, used to build and stroke candle geometry.
 */
package dzx.chan.client.chart.draw

data class ChartDrawMetrics(
    val hairline: Float,
    val minCandleBodyHeight: Float,
    val compressedCandleWidthThreshold: Float,
)
