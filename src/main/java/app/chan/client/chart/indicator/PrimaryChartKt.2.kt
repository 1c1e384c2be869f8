package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import trading.chan.client.chart.coordinate.TradePointCoordinate
import trading.chan.client.chart.coordinate.isTradeLabelVisible
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import app.chan.client.chart.model.BollData
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MAConfig
import app.chan.client.chart.model.MacdData
import dzx.chan.client.window.AdaptiveWindowLocals

// Floating info layer of the primary chart. It draws the moving-average, EMA and BOLL info rows
// for the hovered bar, the bar info popup and the chan element info popup.
@Composable
private fun BoxScope.PrimaryFloatingInfoLayer(
    sharedState: ChartSharedState,
    mouseState: ChartMouseState,
    state: PrimaryChartState,
    config: PrimaryChartConfig,
    axisLabelPosition: ChartAxisLabelPosition,
    marketColorMode: MarketColorMode,
    maDataProvider: (MAConfig) -> List<Double?>,
    emaDataProvider: (MAConfig) -> List<Double?>,
    bollDataProvider: (BOLLIndicatorConfig) -> List<BollData?>,
    macdData: List<MacdData>,
    indicatorInfoStartLine: Int = 0,
) {
    val markets = sharedState.markets
    // The hover target exists only when x is positive, the chart has been measured and the index
    // falls inside markets. It keeps the index paired with the raw position for the popup.
    val primaryHoverTarget = mouseState.position?.let { pos ->
        pos.takeIf { it.x > 0f && sharedState.chartSize != Size.Zero }
            ?.let { sharedState.xToIndex(it.x) }
            ?.takeIf { it in markets.indices }
            ?.let { it to pos }
    }
    val hoveredIndex = resolveIndex(markets.size, primaryHoverTarget?.first)
    // The bar popup is skipped when LocalShortHeight is true.
    primaryHoverTarget
        ?.takeUnless { AdaptiveWindowLocals.LocalShortHeight.current }
        ?.let { (index, pos) ->
            val market = markets[index]
            // The first bar has no previous bar, so prev is null there.
            val prev = if (index > 0) markets[index - 1] else null
            val klineFreq = state.klineFreq
            val securityType = state.securityType
            // The popup needs both values, so it is not shown until both are known.
            if (klineFreq != null && securityType != null) {
                stockInfoPopup(
                    prev = prev,
                    market = market,
                    x = pos.x,
                    leftPositionY = state.leftPositionY,
                    boxWidth = state.chartSize.width.toFloat(),
                    scaleWidth = if (config.scaleVisible && axisLabelPosition == ChartAxisLabelPosition.LEFT_OVERLAY) sharedState.scaleWidth.dp else 0.dp,
                    marketColorMode = marketColorMode,
                    securityType = securityType,
                    klineFreq = klineFreq,
                )
            }
        }

    hoveredIndex?.let { idx ->
        var line = indicatorInfoStartLine
        if (config.maVisible) {
            MovingAveragesInfo(idx, maDataProvider, config, line++)
        }
        if (config.emaVisible) {
            ExponentialMovingAveragesInfo(idx, emaDataProvider, config, line++)
        }
        if (config.bollVisible) {
            bollInfo(idx, bollDataProvider, config, line)
        }
    }
    mouseState.position?.let {
        val hoveredCoordinate = mouseState.hoveredCoordinate
        val divergencePoint = (hoveredCoordinate as? SegmentDivergenceCoordinate)?.point
        val divergenceHidden = divergencePoint != null && !isDivergenceVisible(divergencePoint, config)
        // A coordinate that is not a trade point counts as visible, so only trade points are
        // filtered here.
        val tradeVisible = (mouseState.hoveredCoordinate as? TradePointCoordinate)
            ?.let { isTradeLabelVisible(it, config) }
            ?: true
        if (!divergenceHidden && tradeVisible) {
            buildChanElementInfo(
                hoveredCoordinate = mouseState.hoveredCoordinate,
                sharedState = sharedState,
                macdData = macdData,
            )
        } else {
            null
        }
    }.let {
        // This runs on every composition and receives null when there is no pointer position or
        // the hovered element's label is hidden.
        chanElementInfoPopup(
            info = it,
            modifier = Modifier.align(Alignment.BottomEnd),
        )
    }
}

fun resolveIndex(size: Int, index: Int?): Int? {
    return clampIndex(size, index)
}
