package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import chan.client.chart.indicator.fibonacci.FibonacciDrawingSnapshot
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import dzx.chan.client.chart.draw.ChartDrawMetrics
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.draw.KLineDrawGeometry
import dzx.chan.client.chart.draw.TrendRenderer
import dzx.chan.client.chart.draw.drawKLine
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.ChartAction2
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.getBarIndex

// ============================================================
// BoxScope 扩展函数
// ============================================================

@Composable
private fun BoxScope.floatingLabelLayer(
    axisLabelPosition: ChartAxisLabelPosition,
    sharedState: ChartSharedState,
    hasMarketData: Boolean,
    config: PrimaryChartConfig,
    colorMode: MarketColorMode,
    onChartAction: State<ChartInteractionListener>,
    mouseState: ChartMouseState,
    chartFocusRequester: FocusRequester,
) {
    val showRightAxisLabel = axisLabelPosition == ChartAxisLabelPosition.RIGHT_OUTSIDE
    // In left-overlay mode the price bar is pushed down 22dp.
    val priceBarModifier = if (axisLabelPosition == ChartAxisLabelPosition.LEFT_OVERLAY) {
        Modifier.padding(top = 22.dp)
    } else {
        Modifier
    }
    priceBar(sharedState, showRightAxisLabel, {}, priceBarModifier)

    // Both markets and a measured size are required. Before first layout the size is Size.Zero and
    // coordinate conversion has nothing to work with.
    if (sharedState.markets.isNotEmpty() && sharedState.chartSize != Size.Zero) {
        if (!isLeftOverlayLabel(hasMarketData, axisLabelPosition)) {
            latestPriceLabel(
                sharedState = sharedState,
                config = config,
                colorMode = colorMode,
                modifier = Modifier.offset(x = 5.dp),
            ) {
                // After the cancel action, focus goes back to the chart, presumably so it keeps
                // receiving key input.
                onChartAction.value.onCancel()
                chartFocusRequester.requestFocus()
            }
        }

        if (!mouseState.isExited) {
            val justPos = mouseState.position
            // Only pointer positions tagged "primary" get a price label here. This is the same
            // flag the crosshair is drawn with, so a pointer over another pane does not label this
            // one.
            if (justPos != null && mouseState.flag == "primary") {
                // The label is shown only when the pointer is strictly below the top edge and not
                // below the chart height. Positions outside that band would give prices outside
                // the visible range.
                if (justPos.y > 0f && justPos.y <= sharedState.chartSize.height) {
                    val justPrice = sharedState.yToValue(justPos)
                    val justIndex = sharedState.xToIndex(justPos.x)
                    val prevClose = getPreviousClose(sharedState.markets, justIndex)
                    crosshairPriceBarLabel(
                        crosshairPrice = justPrice,
                        previousClose = prevClose,
                        yPx = justPos.y,
                    )
                }
            }
        }
    }
}

// ============================================================
// 画布绘制
// ============================================================

private fun reportSize(onSizeChanged: (Size) -> Unit, size: IntSize) {
    // Layout reports whole pixels; the shared state works in float sizes.
    onSizeChanged(Size(size.width.toFloat(), size.height.toFloat()))
}

/**
 * Draw order sets the layering: later calls paint over earlier ones. The grid is at the bottom,
 * candles come next, then indicators and structure overlays, and trade markers always end up on
 * top.
 */
private fun drawPrimaryCanvas(
    config: PrimaryChartConfig,
    sharedState: ChartSharedState,
    textColor: Color,
    klineGeometry: KLineDrawGeometry,
    colorMode: MarketColorMode,
    klineDrawMetrics: ChartDrawMetrics,
    getMaValues: (MAConfig) -> List<Double>,
    getEmaValues: (MAConfig) -> List<Double>,
    getBollValues: (MAConfig) -> List<Double>,
    fibonacciSnapshot: FibonacciDrawingSnapshot?,
    fibonacciBuyPointByIndex: Map<Int, BuyPoint>,
    textMeasurer: TextMeasurer,
    drawScope: DrawScope,
) {
    // Grid lines use the text color at 10% opacity.
    val gridColor = textColor.copy(alpha = 0.1f)
    if (config.gridBackgroundVisible) {
        ChartOverlayPainter.drawGridLines(drawScope, sharedState, gridColor, lineCount = 12)
    }

    // Nothing below the grid is drawn without market data or with an empty visible index range.
    // The grid is drawn before this check, so an empty chart still shows its background lines.
    if (sharedState.markets.isEmpty() || sharedState.indexRange.start >= sharedState.indexRange.end) {
        return
    }

    drawKLine(drawScope, klineGeometry, sharedState.marginTop, colorMode, klineDrawMetrics)

    if (config.lastPriceLine.visible) {
        drawLastPriceLine(drawScope, sharedState, config.lastPriceLine, colorMode)
    }

    if (config.maVisible) {
        drawMaLines(drawScope, sharedState, getMaValues, config.maConfigList)
    }

    if (config.emaVisible) {
        drawMaLinesClamped(drawScope, sharedState, getEmaValues, config.emaConfigList)
    }

    if (config.bollVisible) {
        drawBollBands(drawScope, sharedState, getBollValues, config.bollIndicatorConfig)
    }

    if (config.fibonacciVisible && fibonacciSnapshot != null) {
        drawFibonacciLevels(drawScope, sharedState, fibonacciSnapshot, config.fibonacciIndicatorConfig, fibonacciBuyPointByIndex)
    }

    if (config.pen.visible) {
        ChartOverlayPainter.drawPenPath(drawScope, sharedState, textMeasurer, textColor, config.pen)
    }

    if (config.penPivot.visible) {
        ChartOverlayPainter.drawPenPivots(drawScope, sharedState, config.penPivot)
    }

    if (config.segment.visible) {
        ChartOverlayPainter.drawSegments(
            drawScope,
            sharedState,
            textMeasurer,
            config.segment,
            textColor,
            config.pen.visible && config.pen.textLabelVisible,
        )
    }

    if (config.segmentPivot.visible) {
        ChartOverlayPainter.drawSegmentPivots(drawScope, sharedState, config.segmentPivot, textMeasurer, textColor)
    }

    if (config.trend.visible) {
        TrendRenderer.drawTrendLines(drawScope, sharedState, textMeasurer, config.trend, textColor)
    }

    ChartOverlayPainter.drawTradeMarkers(drawScope, sharedState, textMeasurer, colorMode, config)
}

private fun sendLabelCoordinates(onChartAction: (ChartAction2) -> Unit, coordinates: List<Pair<Float, String?>>) {
    onChartAction(ChartAction2.ChangeIntervalNestingLabelCoordinates(coordinates))
}

/**
 * A null list sends nothing, so listeners keep the last reported icon coordinates.
 */
private fun sendIconCoordinates(onChartAction: (ChartAction2) -> Unit, coordinates: List<*>?) {
    if (coordinates != null) {
        @Suppress("UNCHECKED_CAST")
        onChartAction(ChartAction2.ChangeIntervalNestingIconCoordinates(coordinates as List<IntervalNestingIconCoordinate>))
    }
}

// ============================================================
// 坐标绘制
// ============================================================

private fun drawIntervalsAndLabels(
    coordinates: List<PrimaryChartCoordinate>,
    sharedState: ChartSharedState,
    textMeasurer: TextMeasurer,
    config: PrimaryChartConfig,
    colorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    onChartAction: (ChartAction2) -> Unit,
    drawScope: DrawScope,
) {
    // While loading or with no coordinates, none of these layers are drawn and neither coordinate
    // callback fires.
    if (coordinates.isEmpty() || sharedState.loading) return

    ChartOverlayPainter.drawIntervals(drawScope, sharedState, textMeasurer) { labelCoordinates ->
        sendLabelCoordinates(onChartAction, labelCoordinates)
    }

    ChartOverlayPainter.drawHighlights(drawScope, sharedState, config, colorMode, upCandleStyle)

    ChartOverlayPainter.drawNestingMarkers(drawScope, sharedState, textMeasurer) { iconCoordinates ->
        sendIconCoordinates(onChartAction, iconCoordinates)
    }
}

private fun drawCoordinateSafely(
    coordinate: PrimaryChartCoordinate,
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    colorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    logger: Logger,
    drawScope: DrawScope,
) {
    // A failure while drawing one coordinate is logged and dropped, so the rest of the frame still
    // renders.
    try {
        PrimaryChartCoordinate.draw(drawScope, coordinate, sharedState, config, colorMode, upCandleStyle)
    } catch (e: Exception) {
        logger.e { "PrimaryChartCoordinate.draw error1: ${e.message}" }
    }
}

private fun drawCrosshairOverlay(
    config: PrimaryChartConfig,
    mouseState: ChartMouseState,
    crosshairBgColor: Long,
    drawScope: DrawScope,
) {
    if (config.crosshair.visible) {
        ChartOverlayPainter.drawCrosshair(drawScope, "primary", mouseState, config.crosshair)
    }
    val hoveredCoordinate = mouseState.hoveredCoordinate
    // The point marker appears only while dragging with an interval-nesting icon under the
    // pointer.
    if (mouseState.isDragging && hoveredCoordinate is IntervalNestingIconCoordinate) {
        ChartOverlayPainter.drawPointMarker(drawScope, crosshairBgColor, hoveredCoordinate)
    }
}

private fun ignoreFibonacciSelection(buyPoint: BuyPoint): Int = getBarIndex(buyPoint)

private fun divergenceTypesOf(buyPoint: BuyPoint) = buyPoint.divergenceTypes
