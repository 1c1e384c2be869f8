package app.chan.client.chart.indicator

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import dzx.chan.client.chart.draw.buildCacheKey
import dzx.chan.client.chart.draw.buildDrawGeometry
import dzx.chan.client.chart.draw.createDrawMetrics
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciDrawingSnapshot
import chan.client.chart.indicator.fibonacci.FibonacciLevel
import app.chan.client.chart.model.BollData
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MAConfig
import dzx.chan.client.ext.format.formatNumber

/**
 * True only when labels are enabled and placed as a left overlay.
 */
internal fun isLeftOverlayLabel(enabled: Boolean, position: ChartAxisLabelPosition) =
    enabled && position == ChartAxisLabelPosition.LEFT_OVERLAY

@Composable
private fun LatestPriceLabel(
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    marketColorMode: MarketColorMode,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The empty check must come first because last() throws on an empty list. A zero size means
    // layout hasn't reported yet, so priceToY has nothing to map onto.
    if (
        config.lastPriceLine.visible &&
        sharedState.markets.isNotEmpty() &&
        sharedState.chartSize != Size.Zero
    ) {
        val lastDealMarket = sharedState.markets.last()

        val y = sharedState.priceToY(lastDealMarket)
        // Only show the label while the latest close lies within the chart's height.
        if (!(y <= 0f || y > sharedState.chartSize.height)) {
            // A y of exactly 0 hides the label, while a y equal to the chart height still shows
            // it.
            drawLstPriceLabel(
                lastDealMarket.close,
                lastDealMarket.changeAmount,
                y,
                marketColorMode.getColor(lastDealMarket.changeAmount),
                modifier,
                onClick
            )
        }
    }
}

@Composable
private fun PrimaryStaticLayer(
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    fibonacciDrawing: FibonacciDrawingSnapshot?,
    textMeasurer: TextMeasurer,
    textColor: Color,
    maDataProvider: (MAConfig) -> List<Double>,
    emaDataProvider: (MAConfig) -> List<Double>,
    bollDataProvider: (BOLLIndicatorConfig) -> List<BollData>,
    marketColorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    onChartSizeChanged: (Size) -> Unit
) {
    val density = LocalDensity.current
    // Keyed only on the density value, so the draw metrics are rebuilt when screen density changes
    // but not on other recompositions.
    val drawMetrics = remember(density.density) {
        createDrawMetrics(density)
    }
    val cacheKey = buildCacheKey(
        sharedState = sharedState,
        lineType = config.lineType,
        marketColorMode = marketColorMode,
        upCandleStyle = upCandleStyle,
        drawMetrics = drawMetrics
    )
    // Geometry is recomputed only when the cache key changes, so anything that should alter the
    // drawing must be part of buildCacheKey.
    val drawGeometry = remember(cacheKey) { buildDrawGeometry(cacheKey) }
    // Text is measured once per drawing, Fibonacci config and measurer rather than on every frame.
    // With no drawing or hidden labels, the map is empty and no text is measured.
    val fibLabels = remember(fibonacciDrawing, config.fibonacciIndicatorConfig, textMeasurer) {
        if (fibonacciDrawing == null || !config.fibonacciIndicatorConfig.labelVisible) {
            emptyMap<FibonacciLevel, TextLayoutResult>()
        } else {
            fibonacciDrawing.levels.associateWith { level ->
                val levelPrice = fibonacciDrawing.range.levelValue(level)
                textMeasurer.measure(
                    text = "${level.label}  ${levelPrice.formatNumber(2)}",
                    style = TextStyle(
                        color = config.fibonacciIndicatorConfig.colorOf(level),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }
        }
    }
    // clipToBounds stops candles or lines whose prices fall outside the visible range from drawing
    // over neighbouring views.
    Canvas(
        modifier = Modifier.fillMaxSize()
            .clipToBounds()
            .onSizeChanged { onChartSizeChanged.reportIntSize(it) }
    ) {
        drawStaticLayer(
            config = config,
            sharedState = sharedState,
            textColor = textColor,
            drawGeometry = drawGeometry,
            marketColorMode = marketColorMode,
            drawMetrics = drawMetrics,
            maDataProvider = maDataProvider,
            emaDataProvider = emaDataProvider,
            bollDataProvider = bollDataProvider,
            fibonacciDrawing = fibonacciDrawing,
            fibLabels = fibLabels,
            textMeasurer = textMeasurer
        )
    }
}
