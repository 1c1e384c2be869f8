package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.ChartSharedState
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.draw.TrendRenderer
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import kotlinx.serialization.Serializable

/**
 * An abstract class for the primary chart coordinates (kline, pen, segment, pivot...etc)
 */
@Serializable
sealed class PrimaryChartCoordinate {

    /**
     * Draws one coordinate by its concrete type. Each subtype is listed here, so a new subtype
     * needs its own branch to be painted.
     */
    companion object {
        fun draw(scope: DrawScope, coordinate: PrimaryChartCoordinate, chartState: ChartSharedState,
                 config: PrimaryChartConfig, marketMode: MarketColorMode, marketStyle: UpCandleStyle) {
            when (coordinate) {
                is KlineCoordinate -> {
                    // Candles, pens, trends and segments are looked up by index in chartState; the
                    // pivot and label painters below take the coordinate itself.
                    ChartOverlayPainter.drawCandle(scope, chartState, config.lineType, marketMode, marketStyle, coordinate.index)
                }
                is PenCoordinate -> {
                    ChartOverlayPainter.drawPenSegment(scope, chartState, config.pen, coordinate.index)
                }
                is TrendCoordinate -> {
                    TrendRenderer.drawHighlight(scope, chartState, config.trend, coordinate.index)
                }
                is SegmentCoordinate -> {
                    ChartOverlayPainter.drawSegmentCoordinate(scope, chartState, config.segment, coordinate.index)
                }
                is PenPivotCoordinate -> {
                    ChartOverlayPainter.drawPenPivot(scope, chartState, config.penPivot, coordinate)
                }
                is SegmentPivotCoordinate -> {
                    ChartOverlayPainter.drawSelectedPivot(scope, chartState, config.segmentPivot, coordinate)
                }
                is SegmentDivergenceCoordinate -> {

                }
                is TradePointCoordinate -> {

                }
                is IntervalNestingLabelCoordinate -> {
                    ChartOverlayPainter.drawRectOutline(scope, chartState, coordinate)
                }
                is IntervalNestingIconCoordinate -> {

                }
                is RectCoordinate -> {

                }
            }
        }
    }

    /**
     * Hit test for a pointer offset, in the same space as the stored positions. Each subtype
     * defines its own hit area.
     */
    abstract fun contains(offset: Offset): Boolean
}
