/*
 * Draws the MACD pane and shows a loading text until the shared chart state is ready. Its values
 * come from rememberMACDIndicatorState, which is fed the markets, warmup markets and the three
 * periods, and from macd.closePrices, which holds one MacdData per chart index. drawMacd,
 * MACDYAxisLabels and the crosshair value label all scale with computeMinMax over the same
 * visibleRange, so bars, axis labels and the crosshair value agree. The plot canvas writes its
 * size into macd.size while drawing. The axis slot reads that size to turn the pointer's y into a
 * value, and it does nothing while the size is still Size.Zero.
 */
package dzx.chan.client.chart.indicator.macd

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.chart.indicator.CrosshairConfig
import app.chan.client.chart.indicator.IntervalIndicatorHeader
import app.chan.client.chart.indicator.SecondaryIndicatorConfigButton
import app.chan.client.chart.indicator.SecondaryIndicatorInfoText
import app.chan.client.chart.indicator.SecondaryIndicatorLayout
import app.chan.client.chart.indicator.buildIntervalIndicatorSummaries
import app.chan.client.chart.indicator.clampIndex
import app.chan.client.chart.indicator.pickPeriod
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MacdData
import app.chan.client.chart.model.MarketData
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.util.SessionStore
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.ext.format.formatNumber
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight
import dzx.chan.client.window.AdaptiveWindowLocals.isLargeScreen

/**
 * MACD pane: DIF and DEA lines over MACD bars (up colour above zero, down colour below), a header
 * with the hovered values and per-interval MACD areas, Y labels and the crosshair value label.
 */
@Composable
fun MACDIndicator(
    sharedState: ChartSharedState,
    warmupMarkets: List<MarketData> = emptyList(),
    resetIndicatorsAtSessionStart: Boolean = false,
    mouseState: ChartMouseState,
    marketColorMode: MarketColorMode = MarketColorMode.RED_UP,
    config: MACDIndicatorConfig = MACDIndicatorConfig(),
    crosshairConfig: CrosshairConfig,
    axisLabelPosition: ChartAxisLabelPosition = ChartAxisLabelPosition.RIGHT_OUTSIDE,
    axisLabelVisible: Boolean = true,
    reserveAxisSpace: Boolean = axisLabelVisible,
    onConfigClick: () -> Unit = {},
    event: ChartInteractionListener = object : ChartInteractionListener {},
    modifier: Modifier = Modifier,
) {
    // isLarge only decides whether the plot installs its own touch handlers. On large screens the
    // plot gets no pointerInput modifiers here.
    val isLarge = isLargeScreen(SessionStore.host.platformType, LocalShortHeight.current)
    // Returning here comes before any remember call below, so no MACD state is built for a chart
    // that is not ready.
    if (!sharedState.isReady) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { MobileCompatibleText(text = "Loading ......", fontSize = 14.sp) }
        return
    }
    // drawMacd, the header and the axis index closePrices with the shared chart's indices, so this
    // series has to line up with sharedState.markets by position.
    val macd = rememberMACDIndicatorState(
        sharedState.markets, warmupMarkets, resetIndicatorsAtSessionStart,
        config.difPeriod, config.deaPeriod, config.macdPeriod,
    )
    val measurer = rememberTextMeasurer()
    // rememberUpdatedState is needed because the pointerInput blocks are keyed on Unit and never
    // restart. They read the newest callback through these states instead of capturing the first
    // one.
    val onConfigClickState = rememberUpdatedState(onConfigClick)
    val eventState = rememberUpdatedState(event)
    // A pointer at x ≤ 0, or no pointer at all, gives no hover index.
    val hoverIndex = mouseState.position?.let { if (it.x > 0f) sharedState.xToIndex(it.x) else null }
    // displayIndex indexes closePrices directly in the header, so it must be null or within 0
    // until closePrices.size.
    val displayIndex = clampIndex(macd.closePrices.size, hoverIndex)
    // Summaries are rebuilt only when the markets list, the interval nestings or the macd state
    // object changes.
    val summaries = remember(sharedState.markets, sharedState.intervalNestings, macd) {
        buildIntervalIndicatorSummaries(sharedState.markets, sharedState.intervalNestings, macd.closePrices)
    }
    SecondaryIndicatorLayout(
        position = axisLabelPosition,
        axisWidth = sharedState.scaleWidth.dp,
        visible = axisLabelVisible,
        reserveAxisSpace = reserveAxisSpace,
        modifier = modifier,
        positionedHeader = true,
        header = {
            IntervalIndicatorHeader(sharedState, summaries, axisLabelPosition, reserveAxisSpace) {
                // With no index to show, the header falls back to the bare "MACD" title.
                if (displayIndex != null) MACDInfo(config, macd.closePrices[displayIndex], marketColorMode)
                else SecondaryIndicatorInfoText(buildAnnotatedString { append("MACD") })
            }
        },
        plot = {
            val plotModifier = if (isLarge) Modifier.fillMaxSize()
            else Modifier.fillMaxSize()
                .pointerInput(Unit, TransformGestureHandler(eventState))
                .pointerInput(Unit, TapGestureHandler(eventState))
                .pointerInput(Unit, ScrollPointerHandler(eventState))
            Box(modifier = plotModifier, contentAlignment = Alignment.TopStart) {
                // The config button shows only while the mouse state's flag is "macd", the same
                // flag the crosshair and axis label check.
                SecondaryIndicatorConfigButton(visible = "macd" == mouseState.flag, onConfigClick = onConfigClickState)
                Canvas(Modifier.fillMaxSize().clipToBounds()) {
                    // This must run on every draw. The crosshair label in the axis slot converts
                    // pointer y through macd.size.height.
                    macd.size = size
                    // This needs at least one market and a non-empty index range (first < last);
                    // otherwise only the bands below may draw.
                    if (sharedState.markets.isNotEmpty() && sharedState.indexRange.first < sharedState.indexRange.last) {
                        drawMacd(this, sharedState, macd, config, marketColorMode, measurer)
                    }
                    // Segment bands are drawn after the MACD, so they sit on top of the bars and
                    // lines.
                    if (sharedState.intervalNestings.isNotEmpty()) ChartOverlayPainter.drawSegmentBands(this, sharedState)
                }
                val position = mouseState.position
                // The crosshair gets its own canvas layered over the plot, and only while the
                // pointer is right of x = 0.
                if (position != null && position.x > 0f) {
                    Canvas(Modifier.fillMaxSize().clipToBounds()) {
                        if (crosshairConfig.visible) ChartOverlayPainter.drawCrosshair(this, "macd", mouseState, crosshairConfig)
                    }
                }
            }
        },
        axis = {
            MACDYAxisLabels(sharedState, macd, config, Modifier.fillMaxWidth())
            if (crosshairConfig.visible && !mouseState.isExited && "macd" == mouseState.flag) {
                val position = mouseState.position
                // y has to fall in (0, height]; the plot canvas must already have stored a
                // non-zero size.
                if (position != null && macd.size != Size.Zero && position.y > 0f && position.y <= macd.size.height) {
                    val range = macd.computeMinMax(macd.closePrices, visibleRange(sharedState, macd))
                    // This is the inverse of y() in drawMacd. With min −2, max 2, height 200 and
                    // pointer y 50, the value is 2 − 4·50/200 = 1.
                    val value = range.max - (range.max - range.min) * position.y / macd.size.height
                    // The label is drawn in the axis column, so its width is the shared scale
                    // width.
                    CrosshairMACDLabel(value, position.y, Modifier.width(sharedState.scaleWidth.dp))
                }
            }
        },
    )
}

/**
 * Header text always starts with the period triple, for example "MACD (12,26,9)". DIF, DEA and
 * MACD follow only when their visible flags are set, each with 3 decimals. The MACD value uses the
 * up colour at zero or above.
 */
@Composable
private fun MACDInfo(config: MACDIndicatorConfig, data: MacdData, mode: MarketColorMode) {
    val fontSize = MaterialTheme.typography.bodySmall.fontSize
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = fontSize)) {
            append("MACD (" + config.difPeriod + "," + config.deaPeriod + "," + config.macdPeriod + ")")
        }
        if (config.difVisible) withStyle(SpanStyle(color = config.difLineColor, fontSize = fontSize)) { append(" DIF:" + formatNumber(data.dif, 3)) }
        if (config.deaVisible) withStyle(SpanStyle(color = config.deaLineColor, fontSize = fontSize)) { append(" DEA:" + formatNumber(data.dea, 3)) }
        if (config.macdVisible) withStyle(SpanStyle(color = if (data.macd >= 0) mode.up else mode.down, fontSize = fontSize)) { append(" MACD:" + formatNumber(data.macd, 3)) }
    }
    SecondaryIndicatorInfoText(text)
}

// The shared range can reach past this series; the min/max scan needs it clamped.
private fun visibleRange(shared: ChartSharedState, macd: MACDIndicatorState) =
    shared.indexRange.copy(first = shared.indexRange.first.coerceAtLeast(0), last = minOf(shared.indexRange.last, macd.closePrices.size))

/**
 * Scales the visible MACD series to the canvas and draws bars from the zero line, then the DIF and
 * DEA paths, then the optional cross labels. A span of 0 or less, as with a flat or empty range,
 * returns before any division by span.
 */
private fun drawMacd(scope: DrawScope, shared: ChartSharedState, macd: MACDIndicatorState, config: MACDIndicatorConfig, mode: MarketColorMode, measurer: TextMeasurer) {
    val list = macd.closePrices
    val range = visibleRange(shared, macd)
    if (list.isEmpty() || range.first >= range.last) return
    val minMax = macd.computeMinMax(list, range)
    val span = minMax.max - minMax.min
    if (span <= 0.0) return
    val height = scope.size.height
    // y maps min to the bottom (height) and max to the top (0). With min −1, max 3 and height 400,
    // y(0) = 400 − 1/4·400 = 300, so the zero line sits at 300.
    fun y(value: Double) = (height - (value - minMax.min) / span * height).toFloat()
    val zeroY = y(0.0)
    val lineSize = shared.lineSize
    val half = lineSize.width / 2
    val gridStep = shared.gridStep
    val difPath = Path()
    val deaPath = Path()
    var first = true
    for (i in range.first until range.last) {
        // With a positive gridStep, only indices divisible by it are drawn. With gridStep 3,
        // indices 0, 3, 6 … are kept. drawMacdCrosses thins the same way.
        if (gridStep > 0 && i % gridStep != 0) continue
        // x is the slot's centre: index times slot extent, shifted by the pan offset, plus half a
        // candle width.
        val x = i * lineSize.totalExtent + shared.offset.x + half
        // Slots fully outside the canvas are skipped, so both paths start at the first drawn
        // point, not at range.first.
        if (x + lineSize.width < 0f || x > scope.size.width) continue
        val item = list[i]
        if (config.macdVisible) {
            // The bar runs from the zero line to the value and is never wider than a candle:
            // min(macdLineWidth, candle width).
            scope.drawLine(
                color = if (item.macd >= 0) mode.up else mode.down,
                start = Offset(x, zeroY), end = Offset(x, y(item.macd)),
                strokeWidth = minOf(config.macdLineWidth, lineSize.width),
            )
        }
        // The first drawn point starts both paths. Each later point extends them, so skipped slots
        // are bridged by a straight segment.
        if (first) {
            difPath.moveTo(x, y(item.dif)); deaPath.moveTo(x, y(item.dea)); first = false
        } else {
            difPath.lineTo(x, y(item.dif)); deaPath.lineTo(x, y(item.dea))
        }
    }
    // If no slot was drawn, neither lines nor cross labels are drawn.
    if (first) return
    if (config.difVisible) scope.drawPath(difPath, config.difLineColor, style = Stroke(width = config.difLineWidth))
    if (config.deaVisible) scope.drawPath(deaPath, config.deaLineColor, style = Stroke(width = config.deaLineWidth))
    // Passing ::y makes the cross labels use the exact same value-to-pixel scale as the lines.
    if (config.crossLabelVisible) drawMacdCrosses(scope, shared, list, range.first, range.last, ::y, mode, measurer)
}

// Marks DIF crossing DEA as KDJ marks K/D: 金叉 above in the up colour, 死叉 below in the down colour, thinned like the lines.
private fun drawMacdCrosses(scope: DrawScope, shared: ChartSharedState, list: List<MacdData>, first: Int, last: Int, y: (Double) -> Float, mode: MarketColorMode, measurer: TextMeasurer) {
    // Both labels are measured once per draw and reused for every cross.
    val style = TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    val golden = measurer.measure("金叉", style)
    val death = measurer.measure("死叉", style)
    val pad = with(scope) { 4.dp.toPx() }
    val padY = with(scope) { 1.5.dp.toPx() }
    // The loop starts at index 1 or later, because each cross compares an element with the one
    // before it. That earlier element is used even when gridStep leaves it undrawn.
    for (i in maxOf(1, first) until last) {
        if (shared.gridStep > 0 && i % shared.gridStep != 0) continue
        val prev = list[i - 1]
        val curr = list[i]
        // Equality on the previous bar counts. Prev DIF = DEA = 0.5 followed by DIF 0.6 over DEA
        // 0.5 is a golden cross; a later bar that stays above gives no mark.
        val up = prev.dif <= prev.dea && curr.dif > curr.dea
        if (!up && !(prev.dif >= prev.dea && curr.dif < curr.dea)) continue
        val label = if (up) golden else death
        val boxWidth = label.size.width + pad * 2
        val boxHeight = label.size.height + padY * 2
        val centerX = i * shared.lineSize.totalExtent + shared.offset.x + shared.lineSize.width / 2
        // Crosses whose slot is off-canvas are skipped, as with the lines.
        if (centerX + shared.lineSize.width < 0f || centerX > scope.size.width) continue
        // Labels are anchored at the midpoint between DIF and DEA on the crossing bar.
        val midY = y((curr.dif + curr.dea) / 2)
        // The box is kept inside the canvas horizontally. If it is wider than the canvas, the
        // upper bound becomes 0 and the box starts at 0.
        val left = (centerX - boxWidth / 2).coerceIn(0f, (scope.size.width - boxWidth).coerceAtLeast(0f))
        // A golden box sits pad above the midpoint and a death box pad below it. Both are clamped
        // to the canvas height the same way.
        val top = (if (up) midY - boxHeight - pad else midY + pad).coerceIn(0f, (scope.size.height - boxHeight).coerceAtLeast(0f))
        // The fill is the market up or down colour at 0.86 alpha, under white bold text.
        scope.drawRoundRect((if (up) mode.up else mode.down).copy(alpha = 0.86f), Offset(left, top), Size(boxWidth, boxHeight), CornerRadius(pad, pad))
        scope.drawText(label, topLeft = Offset(left + pad, top + padY))
    }
}

/**
 * Labels use the same computeMinMax and visibleRange as drawMacd, so each label lines up with the
 * plotted value at its height.
 */
@Composable
private fun MACDYAxisLabels(shared: ChartSharedState, macd: MACDIndicatorState, config: MACDIndicatorConfig, modifier: Modifier = Modifier) {
    val minMax = macd.computeMinMax(macd.closePrices, visibleRange(shared, macd))
    // The count comes from pickPeriod, given the short-height local, the configured count and 3.
    val labelCount = pickPeriod(LocalShortHeight.current, config.yAxisLabelCount, 3)
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
        for (i in 0 until labelCount) {
            // Row 0 is the max and the last row the min, matching the linear scale.
            val value = minMax.min + (minMax.max - minMax.min) * (1 - i.toDouble() / (labelCount - 1))
            // The colour is a fixed grey, independent of the theme and the market colour mode.
            MobileCompatibleText(text = formatNumber(value, 3), modifier = Modifier.padding(horizontal = config.yAxisLabelPadding.dp), color = Color(0xFF8B949E), fontSize = 11.sp)
        }
    }
}

/**
 * Places the value box 5 dp right of the axis edge and 20 dp above the pointer. The pointer y
 * arrives in pixels and is converted to dp with the current density.
 */
@Composable
private fun CrosshairMACDLabel(value: Double, yPosition: Float, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    Box(modifier.offset(x = 5.dp, y = density.run { (yPosition - 20.dp.toPx()).toDp() }).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(3.dp)).padding(horizontal = 4.dp, vertical = 1.dp), contentAlignment = Alignment.TopStart) {
        MobileCompatibleText(text = formatNumber(value, 3), color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
    }
}
