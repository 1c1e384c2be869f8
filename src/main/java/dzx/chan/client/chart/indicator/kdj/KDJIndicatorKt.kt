/*
 * Draws a KDJ secondary panel in Compose: a legend header, a plot of the K, D and J lines with
 * reference levels and cross markers, and a y-axis column with an optional crosshair value label.
 * KDJIndicator builds one remembered state from the shared markets, warmup markets and the three
 * periods. It hands that state, together with the shared chart state and mouse state, to the
 * header, plot and axis slots of SecondaryIndicatorLayout. The plot canvas stores its draw size in
 * the state, and the axis overlay shows no crosshair label while that size is zero. Horizontal
 * placement everywhere is index * totalExtent + offset.x, so lines, markers and crosshair line up
 * with the shared chart; vertical placement maps the min and max from computeYRange onto the panel
 * height.
 */
package dzx.chan.client.chart.indicator.kdj

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
import app.chan.client.chart.indicator.CrosshairConfig
import app.chan.client.chart.indicator.SecondaryIndicatorConfigButton
import app.chan.client.chart.indicator.SecondaryIndicatorInfoText
import app.chan.client.chart.indicator.SecondaryIndicatorLayout
import app.chan.client.chart.indicator.clampIndex
import app.chan.client.chart.indicator.pickPeriod
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.KdjData
import app.chan.client.chart.model.MarketData
import dzx.chan.client.ext.format.formatNumber
import app.chan.client.mobile.drawText
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.util.SessionStore
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight
import dzx.chan.client.window.AdaptiveWindowLocals.isLargeScreen
import kotlin.math.max
import kotlin.math.min

/**
 * Entry composable for the panel; the defaults make every argument except sharedState, mouseState
 * and crosshairConfig optional.
 */
@Composable
fun KDJIndicator(sharedState: ChartSharedState, warmupMarkets: List<MarketData> = emptyList(), mouseState: ChartMouseState, marketColorMode: MarketColorMode = MarketColorMode.RED_UP, config: KDJIndicatorConfig = KDJIndicatorConfig(), crosshairConfig: CrosshairConfig, axisLabelPosition: ChartAxisLabelPosition = ChartAxisLabelPosition.RIGHT_OUTSIDE, axisLabelVisible: Boolean = true, reserveAxisSpace: Boolean = axisLabelVisible, onConfigClick: () -> Unit = ::noOp, event: ChartInteractionListener = object : ChartInteractionListener {}, modifier: Modifier = Modifier) {
    val type = SessionStore.host.platformType
    // isLarge decides in drawKDJContent whether the plot attaches its own gesture handlers; on
    // large screens it attaches none.
    val isLarge = isLargeScreen(type, LocalShortHeight.current)
    // Until the shared state is ready only a loading text is shown, so the state, text measurer
    // and updated-state holders below are only reached once it is ready.
    if (!sharedState.isReady) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { MobileCompatibleText(text = "Loading ......", fontSize = 14.sp) }
        return
    }
    // The K, D and J values come from the visible markets plus the warmup markets under the
    // configured rsv, K and D periods; the legend, plot and axis all read this same state.
    val kdj = rememberKDJIndicatorState(sharedState.markets, warmupMarkets, config.rsvPeriod, config.kPeriod, config.dPeriod)
    val measurer = rememberTextMeasurer()
    // Held as updated state so gesture handlers and remembered lambdas that were created once
    // still call the latest callback and listener.
    val onConfigClickState = rememberUpdatedState(onConfigClick)
    val eventState = rememberUpdatedState(event)
    // A hover index exists only while the pointer has a position with x > 0; otherwise it is null.
    val hoverIndex = mouseState.position?.let { if (it.x > 0f) sharedState.xToIndex(it.x) else null }

    // The legend index is clamped against the number of KDJ values and may be null, in which case
    // the legend shows only its title.
    val displayIndex = clampIndex(kdj.kdjValues.size, hoverIndex)
    SecondaryIndicatorLayout(position = axisLabelPosition, axisWidth = sharedState.scaleWidth.dp, visible = axisLabelVisible, reserveAxisSpace = reserveAxisSpace, modifier = modifier, header = { drawKDJLegend(displayIndex, config, kdj) }, plot = { drawKDJContent(isLarge, eventState, mouseState, onConfigClickState, config, marketColorMode, kdj, sharedState, measurer, crosshairConfig) }, axis = { drawKDJOverlay(sharedState, kdj, config, crosshairConfig, mouseState) })
}

/**
 * Default for onConfigClick, so a click does nothing when no handler is given.
 */
private fun noOp() = Unit

@Composable
private fun drawKDJLegend(index: Int?, config: KDJIndicatorConfig, kdj: KDJIndicatorState) {
    // The index here comes from clampIndex against kdjValues.size, and it is used directly as the
    // list position.
    if (index != null) drawKDJInfo(config, kdj.kdjValues[index])
    else SecondaryIndicatorInfoText(buildAnnotatedString { append("KDJ") })
}

@Composable
private fun drawKDJInfo(config: KDJIndicatorConfig, kdjData: KdjData) {
    val string = buildAnnotatedString {
        // The title carries the three periods, so a config of 9, 3, 3 reads "KDJ (9,3,3)"; each
        // value below is appended only if its line is visible and is formatted by formatNumber
        // with 2.
        withStyle(SpanStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = MaterialTheme.typography.bodySmall.fontSize)) { append("KDJ (" + config.rsvPeriod + "," + config.kPeriod + "," + config.dPeriod + ")") }
        if (config.kVisible) withStyle(SpanStyle(color = config.kLineColor, fontSize = MaterialTheme.typography.bodySmall.fontSize)) { append(" K:" + formatNumber(kdjData.k, 2)) }
        if (config.dVisible) withStyle(SpanStyle(color = config.dLineColor, fontSize = MaterialTheme.typography.bodySmall.fontSize)) { append(" D:" + formatNumber(kdjData.d, 2)) }
        if (config.jVisible) withStyle(SpanStyle(color = config.jLineColor, fontSize = MaterialTheme.typography.bodySmall.fontSize)) { append(" J:" + formatNumber(kdjData.j, 2)) }
    }
    SecondaryIndicatorInfoText(string)
}

/**
 * Maps every visible KDJ point to its slot centre and to a height within the visible min/max,
 * builds one path per line, then strokes the visible lines and optionally adds cross markers.
 */
private fun drawKDJLines(scope: DrawScope, shared: ChartSharedState, kdj: KDJIndicatorState, config: KDJIndicatorConfig, mode: MarketColorMode, measurer: TextMeasurer) {
    val list = kdj.kdjValues
    if (list.isEmpty() || shared.indexRange.first >= shared.indexRange.last) return
    val height = scope.size.height
    val width = scope.size.width
    // The same computeYRange call feeds the y-axis labels, so the labels and the lines share one
    // scale.
    val minMax = kdj.computeYRange(list, shared.indexRange)
    val min = minMax.min.toDouble()
    val max = minMax.max.toDouble()
    val range = max - min
    // A flat or inverted range would divide by zero in every y mapping below, so nothing is drawn.
    if (range <= 0.0) return
    // Reference lines at the 20/50/80 levels
    for (line in listOf(20.0, 50.0, 80.0)) {
        // Only levels inside the current range are drawn; the 50 line gets a slightly stronger
        // alpha. With min 0, max 100 and height 200, the 80 line sits at y = 200 - 0.8 * 200 = 40.
        if (line in min..max) {
            val y = height - (((line - min) / range) * height).toFloat()
            scope.drawLine(color = Color.Gray.copy(alpha = if (line == 50.0) 0.14f else 0.1f), start = Offset(0f, y), end = Offset(width, y), strokeWidth = 1f)
        }
    }
    val lineSize = shared.lineSize
    val offset = shared.offset
    val half = lineSize.width / 2
    val startIndex = max(0, shared.indexRange.first)
    // endIndex is capped by the list size, so list[i] stays in bounds when the visible range
    // reaches past the data.
    val endIndex = min(shared.indexRange.last, list.size)
    val gridStep = shared.gridStep
    val kPath = Path()
    val dPath = Path()
    val jPath = Path()
    // The first drawn point must use moveTo, otherwise each path would start with a segment from
    // the origin.
    var first = true
    for (i in startIndex until endIndex) {
        // With gridStep > 0 only multiples of it are plotted, e.g. gridStep 3 draws indexes 0, 3,
        // 6 and so on.
        if (gridStep > 0 && i % gridStep != 0) continue
        // The point sits at the centre of its slot. With totalExtent 10, width 8, offset.x -50
        // and i = 7, x = 70 - 50 + 4 = 24.
        val x = (i * lineSize.totalExtent) + offset.x + half
        // Slots fully off the left or right edge are skipped, so each path begins at the first
        // visible point.
        if (x + lineSize.width < 0f || x > width) continue
        val item = list[i]
        val yK = height - (((item.k - min) / range) * height).toFloat()
        val yD = height - (((item.d - min) / range) * height).toFloat()
        val yJ = height - (((item.j - min) / range) * height).toFloat()
        if (first) {
            kPath.moveTo(x, yK)
            dPath.moveTo(x, yD)
            jPath.moveTo(x, yJ)
            first = false
        } else {
            kPath.lineTo(x, yK)
            dPath.lineTo(x, yD)
            jPath.lineTo(x, yJ)
        }
    }
    // If no point was visible, no paths or markers are drawn.
    if (first) return
    if (config.kVisible) scope.drawPath(path = kPath, color = config.kLineColor, style = Stroke(width = config.kLineWidth))
    if (config.dVisible) scope.drawPath(path = dPath, color = config.dLineColor, style = Stroke(width = config.dLineWidth))
    if (config.jVisible) scope.drawPath(path = jPath, color = config.jLineColor, style = Stroke(width = config.jLineWidth))
    if (config.crossLabelVisible) drawCrossMarkers(scope, shared, list, min, range, mode, measurer)
}

/**
 * Draws a coloured label box at each visible index where K crosses D between the previous and the
 * current value, placed above the K/D midpoint for an upward cross and below it for a downward
 * one.
 */
private fun drawCrossMarkers(scope: DrawScope, shared: ChartSharedState, list: List<KdjData>, min: Double, range: Double, mode: MarketColorMode, measurer: TextMeasurer) {
    if (list.size < 2 || shared.indexRange.first >= shared.indexRange.last) return
    val lineSize = shared.lineSize
    val offset = shared.offset
    val width = scope.size.width
    val height = scope.size.height
    // Starts at 1 because each step compares item i with item i - 1.
    val startIndex = max(1, shared.indexRange.first)
    val endIndex = min(shared.indexRange.last, list.size)
    val gridStep = shared.gridStep
    val style = TextStyle(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    // Both labels are measured once per call and reused for every marker.
    val goldenCross = measurer.measure(
        text = "\u91d1\u53c9",
        style = style,
    )
    val deathCross = measurer.measure(
        text = "\u6b7b\u53c9",
        style = style,
    )
    for (i in startIndex until endIndex) {
        // The same gridStep filter as the lines, so a cross is only checked between i - 1 and a
        // kept index i.
        if (gridStep > 0 && i % gridStep != 0) continue
        val prev = list[i - 1]
        val curr = list[i]
        // Golden cross: K crosses above D; death cross: K crosses below D
        val up = prev.k <= prev.d && curr.k > curr.d
        val down = prev.k >= prev.d && curr.k < curr.d
        if (!up && !down) continue
        // Up markers use the mode's up colour and the first label; down markers use the down
        // colour and the second.
        val color = if (up) mode.up else mode.down
        val label = if (up) goldenCross else deathCross
        // pad and padY surround the text inside the box; pad2 is the gap between the box and the
        // midpoint.
        val pad = with(scope) { 4.dp.toPx() }
        val padY = with(scope) { 1.5.dp.toPx() }
        val pad2 = with(scope) { 4.dp.toPx() }
        val boxWidth = label.size.width + pad * 2
        val boxHeight = label.size.height + padY * 2
        val centerX = (i * lineSize.totalExtent) + offset.x + lineSize.width / 2
        if (centerX + lineSize.width < 0f || centerX > width) continue
        // The box anchors on the midpoint of K and D; with K 60, D 40, min 0, range 100 and height
        // 200, midY = 200 - 0.5 * 200 = 100.
        val midY = (height - (((curr.k + curr.d) / 2.0 - min) / range * height).toFloat())
        // The box is kept inside the panel: centerX 24 with boxWidth 30 gives left 9, while
        // centerX 5 would give -10 and is clamped to 0.
        val left = (centerX - boxWidth / 2).coerceIn(0f, (width - boxWidth).coerceAtLeast(0f))
        val maxTop = (height - boxHeight).coerceAtLeast(0f)
        // With midY 100, boxHeight 16 and pad2 4, an up box starts at top 80 and a down box at
        // 104, both clamped to the panel.
        val top = if (up) (midY - boxHeight - pad2).coerceIn(0f, maxTop) else (midY + pad2).coerceIn(0f, maxTop)
        scope.drawRoundRect(color.copy(alpha = 0.86f), Offset(left, top), Size(boxWidth, boxHeight), CornerRadius(with(scope) { 4.dp.toPx() }, with(scope) { 4.dp.toPx() }))
        val textX = left + pad
        val textY = top + padY
        scope.drawText(label, topLeft = Offset(textX, textY))
    }
}

private fun drawKDJCanvas(kdj: KDJIndicatorState, shared: ChartSharedState, config: KDJIndicatorConfig, mode: MarketColorMode, measurer: TextMeasurer, scope: DrawScope) {
    // Records the canvas size on every draw; drawKDJOverlay reads it to hold back the crosshair
    // label until the plot has a size.
    kdj.size = scope.size
    if (shared.markets.isNotEmpty() && shared.indexRange.first < shared.indexRange.last) {
        drawKDJLines(scope, shared, kdj, config, mode, measurer)
    }
    // Segment bands are painted after the lines, so they lie on top of them, and they are painted
    // whether or not any lines were drawn.
    if (shared.intervalNestings.isNotEmpty()) {
        ChartOverlayPainter.drawSegmentBands(scope, shared)
    }
}

private fun drawCrosshair(scope: DrawScope, shared: ChartSharedState, kdj: KDJIndicatorState, mouse: ChartMouseState, config: CrosshairConfig) {
    // The shared crosshair only follows config.visible; the yellow index line below is drawn
    // whenever the pointer maps to a valid data index.
    if (config.visible) ChartOverlayPainter.drawCrosshair(scope, "kdj", mouse, config)
    val x = mouse.position?.x ?: 0f
    // A missing position falls back to x 0, though this canvas is only composed while the position
    // is non-null with x > 0.
    val index = shared.xToIndex(x)
    if (index !in 0..<kdj.kdjValues.size) return
    val left = (index * shared.lineSize.totalExtent) + shared.offset.x
    if (left + shared.lineSize.width < 0f) return
    if (left > scope.size.width) return
    // The line runs through the slot centre, the same x the KDJ points use.
    val x1 = left + shared.lineSize.width / 2
    scope.drawLine(Color.Yellow, Offset(x1, 0f), Offset(x1, scope.size.height), strokeWidth = with(scope) { 1.dp.toPx() })
}

private fun drawCrosshairCanvas(shared: ChartSharedState, kdj: KDJIndicatorState, mouse: ChartMouseState, config: CrosshairConfig, scope: DrawScope) {
    drawCrosshair(scope, shared, kdj, mouse, config)
}

/**
 * Returns the KDJ value under the pointer's x, or null when that index is outside the data.
 */
private fun findDataAt(kdj: KDJIndicatorState, shared: ChartSharedState, offset: Offset): KdjData? {
    val index = shared.xToIndex(offset.x)
    if (index < 0 || index >= kdj.kdjValues.size) return null
    return kdj.kdjValues[index]
}

@Composable
private fun CrosshairKDJLabel(kdjData: KdjData?, yPosition: Float, modifier: Modifier = Modifier) {
    // A null value draws no label.
    kdjData ?: return
    val density = LocalDensity.current
    // The label sits 5dp right of the axis edge and 20dp above the pointer's y; it shows only the
    // K value.
    Box(modifier.offset(x = 5.dp, y = density.run { (yPosition - 20.dp.toPx()).toDp() }).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(3.dp)).padding(horizontal = 4.dp, vertical = 1.dp), contentAlignment = Alignment.TopStart) {
        MobileCompatibleText(text = formatNumber(kdjData.k, 2), color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
    }
}

@Composable
private fun KDJYAxisLabels(shared: ChartSharedState, state: KDJIndicatorState, config: KDJIndicatorConfig, modifier: Modifier = Modifier) {
    val minMax = state.computeYRange(state.kdjValues, shared.indexRange)
    val min = minMax.min.toDouble()
    val max = minMax.max.toDouble()
    // Sets how many evenly spread labels the axis column shows.
    val labelCount = pickPeriod(LocalShortHeight.current, config.yAxisLabelCount, 3)
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
        for (i in 0 until labelCount) {
            // Values run from max at the top to min at the bottom; with 3 labels, min 0 and max
            // 100 they read 100, 50 and 0, matching the SpaceBetween spacing.
            MobileCompatibleText(text = formatNumber(min + (max - min) * (1 - i.toDouble() / (labelCount - 1)), 2), modifier = Modifier.padding(horizontal = 2.dp), color = Color(0xFF8B949E), fontSize = 11.sp)
        }
    }
}

@Composable
private fun BoxScope.drawKDJContent(isLarge: Boolean, eventState: State<ChartInteractionListener>, mouseState: ChartMouseState, onConfigClickState: State<() -> Unit>, config: KDJIndicatorConfig, mode: MarketColorMode, kdj: KDJIndicatorState, shared: ChartSharedState, measurer: TextMeasurer, crosshairConfig: CrosshairConfig) {
    // Off large screens the plot installs three gesture handlers keyed on Unit, so they are not
    // restarted on recomposition and reach the listener through eventState.
    val modifier: Modifier = if (isLarge) Modifier.fillMaxSize()
    else Modifier.fillMaxSize().pointerInput(Unit, TransformGestureHandler(eventState)).pointerInput(Unit, TapGestureHandler(eventState)).pointerInput(Unit, PointerEventHandler(eventState))
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The config button shows only while the mouse flag is "kdj".
        SecondaryIndicatorConfigButton(visible = "kdj" == mouseState.flag, onConfigClick = onConfigClickState)
        // The draw lambda is remembered per combination of state, config, colour mode and
        // measurer, so a change to any of them yields a new lambda.
        Canvas(Modifier.fillMaxSize().clipToBounds(), onDraw = remember(kdj, shared, config, mode, measurer) { { drawKDJCanvas(kdj, shared, config, mode, measurer, this) } })
        val position = mouseState.position
        // The crosshair canvas exists only while the pointer has a position with x > 0.
        if (position != null && position.x > 0f) {
            Canvas(Modifier.fillMaxSize().clipToBounds(), onDraw = remember(shared, kdj, mouseState, crosshairConfig) { { drawCrosshairCanvas(shared, kdj, mouseState, crosshairConfig, this) } })
        }
    }
}

@Composable
private fun BoxScope.drawKDJOverlay(shared: ChartSharedState, kdj: KDJIndicatorState, config: KDJIndicatorConfig, crosshairConfig: CrosshairConfig, mouseState: ChartMouseState) {
    KDJYAxisLabels(shared = shared, state = kdj, config = config, modifier = Modifier.fillMaxWidth())
    // The value label needs a visible crosshair, a pointer still inside, and the "kdj" flag.
    if (crosshairConfig.visible && !mouseState.isExited && "kdj" == mouseState.flag) {
        val position = mouseState.position ?: return
        // A zero size means the plot canvas has not yet drawn, so no label is placed.
        if (kdj.size == Size.Zero) return
        // Only pointer heights within the chart height get a label.
        if (position.y > 0f && position.y <= shared.chartSize.height) {
            val kdjData = findDataAt(kdj, shared, position)
            CrosshairKDJLabel(kdjData = kdjData, yPosition = position.y, modifier = Modifier.width(shared.scaleWidth.dp))
        }
    }
}
