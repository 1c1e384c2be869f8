/*
 * Stacks optional secondary indicator panels (volume, MACD, KDJ, RSI) in a column. Every panel
 * gets the same shared chart state, mouse state, crosshair config and axis settings so that they
 * line up with each other. Which panels appear is decided by the visibility flags in
 * secondaryChartConfig. Each visible panel takes weight 1, so visible panels split the height
 * equally. Dividers go between panels, and only the volume panel is wrapped in
 * SecondaryIndicatorPanel for its optional grid.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.indicator.kdj.KDJIndicator
import dzx.chan.client.chart.indicator.macd.MACDIndicator
import app.chan.client.chart.indicator.rsi.RSIIndicator
import dzx.chan.client.chart.indicator.vol.VolumeIndicator
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import app.chan.client.theme.marketColorMode

/**
 * reserveAxisSpace defaults to scaleVisible, so hiding the scale also drops the reserved axis
 * space unless the caller passes true explicitly.
 */
@Composable
fun SecondaryChart(
    modifier: Modifier = Modifier,
    sharedState: ChartSharedState,
    indicatorWarmupMarkets: List<MarketData> = emptyList(),
    resetIndicatorsAtSessionStart: Boolean = false,
    mouseState: ChartMouseState,
    secondaryChartConfig: SecondaryChartConfig,
    crosshairConfig: CrosshairConfig,
    axisLabelPosition: ChartAxisLabelPosition = ChartAxisLabelPosition.RIGHT_OUTSIDE,
    reserveAxisSpace: Boolean = secondaryChartConfig.scaleVisible,
    event: ChartInteractionListener = object : ChartInteractionListener {},
    onConfigClick: (SecondaryChartIndicatorType) -> Unit = { },
    trailingDividerVisible: Boolean = true
) {
    // Read once here and handed to every indicator, so all panels use one up/down colour mode.
    val colorMode = MaterialTheme.marketColorMode
    // Used only for the volume panel's grid lines; the dividers below use their own fixed gray
    // instead.
    val sharedDividerColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
    // With a session-start reset, every indicator receives an empty warmup list. MACD is also
    // passed the flag itself.
    val indicatorWarmupRecords = if (resetIndicatorsAtSessionStart) {
        emptyList()
    } else {
        indicatorWarmupMarkets
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Each panel is followed by a divider when any panel after it is visible or
        // trailingDividerVisible is set. For example, with only VOL and KDJ on and
        // trailingDividerVisible false, a divider appears after VOL but none after KDJ.
        if (secondaryChartConfig.volVisible) {
            // Volume is the only indicator placed inside SecondaryIndicatorPanel. Its grid is
            // drawn behind it using the chart width from sharedState.
            SecondaryIndicatorPanel(
                gridVisible = secondaryChartConfig.gridBackgroundVisible,
                gridColor = sharedDividerColor,
                sharedState = sharedState,
                gridWidth = sharedState.chartSize.width,
                modifier = Modifier.weight(1f),
            ) { panelModifier ->
                VolumeIndicator(
                    modifier = panelModifier,
                    sharedState = sharedState,
                    warmupMarkets = indicatorWarmupRecords,
                    mouseState = mouseState,
                    crosshairConfig = crosshairConfig,
                    axisLabelPosition = axisLabelPosition,
                    axisLabelVisible = secondaryChartConfig.scaleVisible,
                    reserveAxisSpace = reserveAxisSpace,
                    marketColorMode = colorMode,
                    config = secondaryChartConfig.volumeIndicatorConfig,
                    onConfigClick = { onConfigClick(SecondaryChartIndicatorType.VOL) },
                    event = event,
                )
            }
            // Checks all three later panels because volume comes first in the stack.
            if (
                trailingDividerVisible ||
                secondaryChartConfig.macdVisible ||
                secondaryChartConfig.kdjVisible ||
                secondaryChartConfig.rsiVisible
            ) {
                HorizontalDivider(
                    color = Color.Gray.copy(alpha = 0.3f)
                )
            }
        }
        // MACD receives the reset flag in addition to the already-emptied warmup list.
        if (secondaryChartConfig.macdVisible) {
            MACDIndicator(
                sharedState = sharedState,
                warmupMarkets = indicatorWarmupRecords,
                resetIndicatorsAtSessionStart = resetIndicatorsAtSessionStart,
                mouseState = mouseState,
                marketColorMode = colorMode,
                config = secondaryChartConfig.macdIndicatorConfig,
                crosshairConfig = crosshairConfig,
                axisLabelPosition = axisLabelPosition,
                axisLabelVisible = secondaryChartConfig.scaleVisible,
                reserveAxisSpace = reserveAxisSpace,
                onConfigClick = { onConfigClick(SecondaryChartIndicatorType.MACD) },
                event = event,
                modifier = Modifier.weight(1f)
            )
            // Only KDJ and RSI can follow MACD, so volume's flag is not consulted here.
            if (
                trailingDividerVisible ||
                secondaryChartConfig.kdjVisible ||
                secondaryChartConfig.rsiVisible
            ) {
                HorizontalDivider(
                    color = Color.Gray.copy(alpha = 0.3f)
                )
            }
        }
        // KDJ's divider depends only on RSI, the sole panel that can come after it.
        if (secondaryChartConfig.kdjVisible) {
            KDJIndicator(
                sharedState = sharedState,
                warmupMarkets = indicatorWarmupRecords,
                mouseState = mouseState,
                marketColorMode = colorMode,
                config = secondaryChartConfig.kdjIndicatorConfig,
                crosshairConfig = crosshairConfig,
                axisLabelPosition = axisLabelPosition,
                axisLabelVisible = secondaryChartConfig.scaleVisible,
                reserveAxisSpace = reserveAxisSpace,
                onConfigClick = { onConfigClick(SecondaryChartIndicatorType.KDJ) },
                event = event,
                modifier = Modifier.weight(1f)
            )
            if (trailingDividerVisible || secondaryChartConfig.rsiVisible) {
                HorizontalDivider(
                    color = Color.Gray.copy(alpha = 0.3f)
                )
            }
        }
        // RSI is last, so its divider appears only when the caller asks for a trailing divider.
        if (secondaryChartConfig.rsiVisible) {
            RSIIndicator(
                sharedState = sharedState,
                warmupMarkets = indicatorWarmupRecords,
                mouseState = mouseState,
                marketColorMode = colorMode,
                config = secondaryChartConfig.rsiIndicatorConfig,
                crosshairConfig = crosshairConfig,
                axisLabelPosition = axisLabelPosition,
                axisLabelVisible = secondaryChartConfig.scaleVisible,
                reserveAxisSpace = reserveAxisSpace,
                onConfigClick = { onConfigClick(SecondaryChartIndicatorType.RSI) },
                event = event,
                modifier = Modifier.weight(1f)
            )
            if (trailingDividerVisible) {
                HorizontalDivider(
                    color = Color.Gray.copy(alpha = 0.3f)
                )
            }
        }



    }
}

/**
 * Layers an optional grid canvas underneath the panel content in a Box. The content lambda
 * receives a fill-size modifier that it should apply so it covers the same area as the grid. Grid
 * visibility, colour and width come from the caller rather than from sharedState.
 */
@Composable
private fun SecondaryIndicatorPanel(
    gridVisible: Boolean,
    gridColor: Color,
    sharedState: ChartSharedState,
    gridWidth: Float,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(Modifier) -> Unit,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (gridVisible) {
            // The canvas fills the whole box, so the grid spans the panel regardless of the
            // content's size.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The grid is drawn with the caller-supplied width rather than the canvas size,
                // and a fixed 5 is passed as the last argument.
                ChartOverlayPainter.drawGridLines(this, sharedState, gridColor, gridWidth, 5)
            }
        }
        // Composed after the canvas so the indicator draws on top of the grid lines.
        content(Modifier.fillMaxSize())
    }
}
