/*
 * Holds every input that buildDrawGeometry reads. As a data class, two keys are equal only when
 * all fields match, so any change to these inputs gives a different key.
 */
package dzx.chan.client.chart.draw

import dzx.chan.client.chart.enum.LineType
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import app.chan.client.chart.model.MarketData

internal data class KLineGeometryCacheKey(
    val markets: List<MarketData>,
    val firstIndex: Int,
    val lastIndex: Int,
    val minPrice: Double,
    val priceMargin: Double,
    val scaledHeight: Float,
    val lineWidth: Float,
    val lineTotalWidth: Float,
    val mergeKlineNum: Int,
    val lineType: LineType,
    val marketColorMode: MarketColorMode,
    val upCandleStyle: UpCandleStyle,
    val drawMetrics: ChartDrawMetrics,
    val chanMarketFingerprint: Long,
)
