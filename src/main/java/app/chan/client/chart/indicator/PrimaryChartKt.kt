package app.chan.client.chart.indicator

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.TextMeasurer
import app.chan.client.chart.model.ChartMouseIntent
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.util.LogHolder
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import dzx.chan.client.chart.draw.ChartOverlayPainter

// Compose layers drawn over the primary chart:
// the interval nesting layer, the hover highlight layer and the crosshair layer.
// ═══════════════════════════════════════════════

/** Interval nesting layer */
@Composable
private fun PrimaryIntervalLayer(
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    textMeasurer: TextMeasurer,
    marketColorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    onMouseIntent: (ChartMouseIntent) -> Unit
) {
    val nestings = sharedState.intervalNestings
    val markets = sharedState.markets
    val marginTop = sharedState.marginTop
    val baseLineSizeType = sharedState.baseLineSizeType
    val chartSize = sharedState.chartSize

    // Rebuild the interval rects whenever their inputs change
    val areaRects = remember(nestings, markets, marginTop, baseLineSizeType, chartSize) {
        // The lambda reads sharedState directly, so only the keys above decide when the rects are
        // rebuilt. An input left out of the key list will not trigger a rebuild.
        ChartOverlayPainter.buildIntervalRects(
            sharedState, sharedState.chartSize.width.toFloat(), sharedState.chartSize.height.toFloat()
        )
    }

    // Write the computed area coordinates back through the intent callback
    LaunchedEffect(areaRects) {
        // Runs after composition, once for each new areaRects value, so the callback is never
        // invoked from inside the draw pass.
        onMouseIntent(ChartMouseIntent.ChangeIntervalNestingAreaCoordinates(areaRects))
    }

    // Keyed on the Boolean, so this reruns only when emptiness flips. It clears icon, label and
    // area coordinates when there are no nestings, so no stale hit regions remain.
    LaunchedEffect(nestings.isEmpty()) {
        if (nestings.isEmpty()) {
            onMouseIntent(ChartMouseIntent.ChangeIntervalNestingIconCoordinates(emptyList()))
            onMouseIntent(ChartMouseIntent.ChangeIntervalNestingLabelCoordinates(emptyList()))
            onMouseIntent(ChartMouseIntent.ChangeIntervalNestingAreaCoordinates(emptyList()))
        }
    }

    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        drawIntervalOverlay(nestings, sharedState, textMeasurer, config, marketColorMode, upCandleStyle, onMouseIntent, this)
    }
}

/** Hover highlight layer */
@Composable
private fun PrimaryHoverHighlightLayer(
    sharedState: ChartSharedState,
    mouseState: ChartMouseState,
    config: PrimaryChartConfig,
    marketColorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle
) {
    // Kept above the early returns so remember is called on every composition.
    val log = remember { LogHolder.LoggerFactory.withTag("primaryChart") }
    val hoveredCoordinate = mouseState.hoveredCoordinate ?: return
    // Nothing is drawn while loading, even with a hovered coordinate.
    if (sharedState.loading) return
    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        drawHoverHighlightContent(hoveredCoordinate, sharedState, config, marketColorMode, upCandleStyle, log, this)
    }
}

/** Crosshair layer */
@Composable
private fun PrimaryCrosshairLayer(
    mouseState: ChartMouseState,
    config: PrimaryChartConfig
) {
    val mousePos = mouseState.position ?: return
    if (mousePos.x <= 0f) return
    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        drawCrosshairContent(config, mouseState, mousePos.packedValue, this)
    }
}
