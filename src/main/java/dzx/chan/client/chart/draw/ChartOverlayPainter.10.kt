package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.getBarIndex
import trading.chan.client.chart.coordinate.getCandleIndex
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.Pen
import app.chan.client.chart.model.Pivot
import app.chan.client.chart.model.Segment
import app.chan.client.chart.model.TradeFact
import app.chan.client.chart.model.TradePointFact

object ChartOverlayPainter {
    private val accentColor = Color(0xFF5B5CE2)

    fun drawSegmentBands(scope: DrawScope, chart: ChartSharedState) {
        // Nothing to place without data or with a non-positive candle width.
        if (chart.markets.isEmpty() || chart.baseLineSizeType.candleWidth <= 0f) {
            return
        }
        val strokeWidth = with(scope) { 2.dp.toPx() }
        chart.intervalNestings.forEach { interval ->
            val (start, end) = chart.intervalBounds(interval.startIndex, interval.endIndex) ?: return@forEach
            // Skip bands lying wholly left or right of the canvas.
            if (end < 0f || start > scope.size.width) return@forEach
            // Only the fill is clamped to the canvas; the border lines below keep the raw edges,
            // so an edge off-screen is simply not seen.
            val drawStart = start.coerceAtLeast(0f)
            val drawEnd = end.coerceAtMost(scope.size.width)
            scope.drawRect(
                color = accentColor.copy(alpha = 0.1f),
                topLeft = Offset(drawStart, 0f),
                size = Size((drawEnd - drawStart).coerceAtLeast(0f), scope.size.height)
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(start, 0f),
                end = Offset(start, scope.size.height),
                strokeWidth = strokeWidth
            )
            scope.drawLine(
                color = accentColor.copy(alpha = 0.95f),
                start = Offset(end, 0f),
                end = Offset(end, scope.size.height),
                strokeWidth = strokeWidth
            )
        }
    }

    // Screen rectangle of a pivot; null when its indices fall outside the data or it lies outside the visible width.
    private fun pivotRect(
        markets: List<MarketData>,
        candleStep: Float,
        offsetX: Float,
        width: Float,
        minPrice: Double,
        priceRange: Double,
        height: Float,
        top: Float,
        pivot: Pivot
    ): Rect? {
        val startIndex = pivot.startIndex
        val endIndex = pivot.endIndex
        if (startIndex < 0 || endIndex >= markets.size || startIndex > endIndex) {
            return null
        }
        // Both edges sit at candle slot starts. Example: candleStep 10, offsetX -5, indices 2..4
        // gives left 15, right 35.
        val left = startIndex * candleStep + offsetX
        val right = endIndex * candleStep + offsetX
        if (right < 0f || left > width) {
            return null
        }
        // Price maps to y inverted, so the pivot high lands on the upper edge. Example: height
        // 100, top 0, minPrice 10, priceRange 20, high 25 gives y = 100 * (1 - 0.75) = 25.
        val upper = (height * (1 - (pivot.high - minPrice) / priceRange)).toFloat() + top
        val lower = (height * (1 - (pivot.low - minPrice) / priceRange)).toFloat() + top
        return Rect(left, upper, right, lower)
    }

    private fun penStart(pen: Pen): Int = pen.startIndex

    private fun penEnd(pen: Pen): Int = pen.endIndex

    private fun segmentStart(segment: Segment): Int = segment.startIndex

    private fun segmentEnd(segment: Segment): Int = segment.endIndex

    private fun penPivotCoordinate(rect: Rect, index: Int, flag: Boolean, level: Int?): PenPivotCoordinate {
        return PenPivotCoordinate(rect, index, flag, level)
    }

    private fun segmentPivotCoordinate(rect: Rect, index: Int, flag: Boolean, level: Int?): SegmentPivotCoordinate {
        return SegmentPivotCoordinate(rect, index, flag, level)
    }

    private fun barStart(pivot: Pivot): Int = pivot.startIndex

    private fun barEnd(pivot: Pivot): Int = pivot.endIndex

    private fun isMarkerVisible(config: PrimaryChartConfig, name: String, marker: TradePointFact): Boolean {
        return config.isTradePointVisible(name, marker.source)
    }

    private fun markerLabel(name: String, marker: TradePointFact): String {
        return "${marker.source.label}：$name"
    }

    private fun markerShapeKind(marker: TradePointFact): Int {
        return getBarIndex(marker)
    }

    private fun isMarkerActive(marker: TradePointFact): Boolean = marker.isActive

    private fun markerShape(config: PrimaryChartConfig, color: Color, marker: TradePointFact, isLowerBand: Boolean): ColorMode? {
        return when {
            // The segment check comes before the lower-band check, so segment markers still get a
            // two-colour shape in the lower band.
            marker.source == ChartElementKind.SEGMENT -> ColorMode.DoubleColor(config.segment.color)
            // Non-segment markers in the lower band get no shape.
            isLowerBand -> null
            else -> ColorMode.SingleColor(color)
        }
    }

    private fun isTradeVisible(config: PrimaryChartConfig, name: String, trade: TradeFact): Boolean {
        return config.isTradePointVisible(name, trade.source)
    }

    private fun tradeLabel(name: String, trade: TradeFact): String = "${trade.source.label}：$name"

    private fun tradeShapeKind(trade: TradeFact): Int = getCandleIndex(trade)

    private fun isTradeActive(trade: TradeFact): Boolean = trade.isActive

    private fun tradeShape(config: PrimaryChartConfig, color: Color, trade: TradeFact, isLowerBand: Boolean): ColorMode? {
        return when {
            // Same order as markerShape: segment trades keep their shape in the lower band, and
            // the others get none there.
            trade.source == ChartElementKind.SEGMENT -> ColorMode.DoubleColor(config.segment.color)
            isLowerBand -> null
            else -> ColorMode.SingleColor(color)
        }
    }
}
