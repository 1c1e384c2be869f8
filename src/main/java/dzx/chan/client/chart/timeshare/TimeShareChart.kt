/*
 * Draws an intraday chart of price and average lines, a previous-close line, pivot boxes and
 * extreme dots, with an optional volume pane below, all fed by the binder's state flow. The pivot
 * structure is built from the snapshot and config. Together with the points and previous close, it
 * fixes one vertical range that the drawing, the hover readout and the arrow keys share. A single
 * hover offset drives the crosshair: throttled pointer moves and the arrow-key listener set it,
 * and pointer exit or onHover clears it.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.AppDispatchers
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.marketColorMode
import chan.client.chart.ChartPresentation
import chan.client.chart.CrosshairController
import chan.client.chart.FrameThrottler2
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.ext.format.formatNumber
import dzx.chan.client.model.Security
import dzx.chan.client.screen.favorite.favoriteKeyboardFocusOnPress
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.withContext

/**
 * 分时图：价格线、均价线（仅股票）、昨收线、笔中枢与已确认笔端点，下方为成交量。
 *
 * 数据取自 [ts]，进入组合时加载 [security]，离开组合时释放。
 */
@Composable
fun TimeShareChart(
    security: Security,
    ts: ChartBinder,
    secondaryConfig: SecondaryChartConfig,
    primaryConfig: PrimaryChartConfig,
    onSecondaryChartConfigClick: (SecondaryChartIndicatorType) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "",
    showStartHint: Boolean = true,
    presentation: ChartPresentation = ChartPresentation(),
) {
    // Keyed on the binder and on the security's type and code, so switching to another security
    // restarts the load; changes to other Security fields do not.
    LaunchedEffect(ts, security.type, security.code) { ts.loadSecurity(security, 0) }
    // Keyed on the binder only; when the chart leaves composition or the binder is replaced,
    // disposal of the old one goes through BinderDisposable.
    DisposableEffect(ts) { BinderDisposable(ts) }
    val state by ts.state.collectAsState()
    val config = presentation.applyPrimaryStyle(primaryConfig)
    val secondary = presentation.applySecondaryStyle(secondaryConfig)
    val snapshot = state.snapshot
    // The pen-pivot structure is recomputed off the main thread whenever the snapshot or the config changes.
    val structure by produceState(TimeShareStructure(), snapshot, config) {
        // A null snapshot resets to an empty structure without leaving the main thread; a newer
        // snapshot or config cancels a build still running.
        value = if (snapshot == null) TimeShareStructure()
        else withContext(AppDispatchers.defaultDispatcher) { SnapshotBuildTask(snapshot, config).invoke() }
    }
    val colorMode = MaterialTheme.marketColorMode
    val textColor = MaterialTheme.colorScheme.onSurface
    val points = state.points
    val preClose = snapshot?.preClose ?: 0.0
    val last = points.lastOrNull()
    // The range is symmetric around the previous close, so it sits in the middle.
    val range = remember(points, structure, preClose) {
        // Pivot highs and lows join the prices so every pivot box fits inside the range.
        val prices = points.flatMap { listOfNotNull(it.close, it.averagePrice) } +
            structure.pivots.flatMap { listOf(it.high, it.low) }
        when {
            // No points means no range, which the canvas and the arrow keys both treat as nothing
            // to draw or move.
            points.isEmpty() -> null
            preClose > 0.0 -> {
                // Example: preClose 10.0 and a farthest price of 10.3 give 10.3 to 9.7; if every
                // price equals preClose, the spread falls back to 1%, giving 10.1 to 9.9.
                val spread = prices.maxOf { abs(it - preClose) }.takeIf { it > 0.0 } ?: (preClose * 0.01)
                preClose + spread to preClose - spread
            }
            else -> prices.max().let { top -> top to (prices.min().takeIf { it < top } ?: (top - 1.0)) }
        }
    }
    // Null means no crosshair; the throttler, the arrow keys, pointer exit and onHover all write
    // it.
    var hover by remember { mutableStateOf<Offset?>(null) }
    var chartSize by remember { mutableStateOf(IntSize.Zero) }
    // Pointer moves reach the crosshair once a frame; the arrow keys move it by a slot or a price step (0.01, at least a pixel).
    val scope = rememberCoroutineScope()
    val throttler = remember(scope) { FrameThrottler2<Offset>(scope, 60) { hover = it } }
    val crosshair = remember { CrosshairController() }
    val keys = remember { ArrowKeyHandler() }
    val focus = remember { FocusRequester() }
    // Ignores both arguments and only clears the crosshair; it is handed to ChartDisposable.
    val onHover = rememberUpdatedState { _: TimeShareStructureEvent?, _: Double -> hover = null }
    DisposableEffect(throttler) { ChartDisposable(throttler, crosshair, onHover) }
    // Read through rememberUpdatedState so the listener installed once below still sees the
    // current range, points and size. Returns false, leaving the key unhandled, when there is no
    // range or calculateOffset gives null.
    val onKey = rememberUpdatedState { direction: Direction ->
        val (top, bottom) = range ?: return@rememberUpdatedState false
        val height = chartSize.height.toFloat()
        // A non-null range implies at least one point, so last() cannot fail here.
        val lastPoint = points.last()
        // Without a crosshair the keys start from the last price.
        val from = hover ?: Offset(lastPoint.slot / 240f * chartSize.width, ((top - lastPoint.close) / (top - bottom) * height).toFloat())
        // Example: a 0.6 range over 600 px gives 10 px per 0.01; a 20.0 range over 300 px gives
        // 0.15, raised to 1.
        val step = (0.01 / (top - bottom) * height).toFloat().coerceAtLeast(1f)
        hover = calculateOffset(direction, from, lastPoint.slot, chartSize.width.toFloat(), height, step) ?: return@rememberUpdatedState false
        throttler.cancel()
        crosshair.retainCrosshair()
        true
    }
    DisposableEffect(keys) {
        keys.keyListener = { onKey.value(it) }
        ListenerDisposable(keys)
    }
    var orderBookExpanded by remember { mutableStateOf(false) }

    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText(title, Modifier.weight(1f), color = textColor, fontSize = 12.sp, maxLines = 1)
            // Hidden without a positive previous close, which also avoids dividing by zero.
            // Example: a close of 10.2 over 10.0 shows 10.20  2.00%.
            if (last != null && preClose > 0.0) {
                MobileCompatibleText(
                    "${formatNumber(last.close, 2)}  ${formatNumber((last.close - preClose) * 100 / preClose, 2)}%",
                    color = colorMode.getColor(preClose, last.close),
                    fontSize = 12.sp,
                )
            }
        }
        // The price box takes what the volume box below leaves, so with the volume pane shown the
        // two weights sum to 1; without it the price box takes the full weight.
        Box(Modifier.fillMaxWidth().weight(1f - if (secondary.volVisible) presentation.resolveSecondaryFraction(0.25f) else 0f)) {
            val onMove = rememberUpdatedState { offset: Offset -> throttler.submit(offset) }
            val onExit = rememberUpdatedState {
                throttler.cancel()
                crosshair.resetToChart()
                hover = null
            }
            val textMeasurer = rememberTextMeasurer()
            val labelStyle = TextStyle(fontSize = 10.sp, color = textColor)
            // focusRequester comes before focusable so the requester attaches to this focus
            // target, and onKeyEvent sits before it to receive keys while focused. pointerInput is
            // keyed on Unit and reads the latest callbacks through their state holders, so its
            // loop is not restarted on recomposition.
            Canvas(
                Modifier.fillMaxSize().onSizeChanged { chartSize = it }
                    .focusRequester(focus)
                    .favoriteKeyboardFocusOnPress(true, focus)
                    .onKeyEvent { keys.onKeyEvent(it.key, it.type, consumed = false) }
                    .focusable()
                    .pointerInput(Unit) { awaitPointerEventScope { trackPointerEvents(onExit, onMove) } },
            ) {
                // Nothing is drawn until a range exists. x maps slot 0 to the left edge and slot
                // 240 to the right; y maps top to 0 and bottom to the height, e.g. 10.0 in
                // 10.3..9.7 over 600 px lands at 300.
                val (top, bottom) = range ?: return@Canvas
                val x = { slot: Int -> slot / 240f * size.width }
                val y = { price: Double -> ((top - price) / (top - bottom) * size.height).toFloat() }

                if (preClose > 0.0) {
                    drawLine(colorMode.flat, Offset(0f, y(preClose)), Offset(size.width, y(preClose)), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                }
                // Pivot boxes go before the lines so the price and average lines and the extreme
                // dots paint over them.
                if (config.penPivot.visible) drawPivots(structure.pivots, config, x, y)
                drawSeries(points.map { Offset(x(it.slot), y(it.close)) }, Color(0xFF3D7FE6))
                // Points without an average price are skipped, so the average line joins only
                // those that have one.
                drawSeries(points.mapNotNull { p -> p.averagePrice?.let { Offset(x(p.slot), y(it)) } }, Color(0xFFE6A23C))
                structure.extremes.forEach { entry ->
                    drawCircle(if (entry.buy) colorMode.up else colorMode.down, 3f, Offset(x(entry.index), y(entry.price)))
                }

                // Pivot bounds and pen ends are labelled where they do not collide.
                val requests = structure.pivots.flatMap { pivot ->
                    listOf(PivotKind.ZG to pivot.high, PivotKind.ZD to pivot.low).map { (kind, price) ->
                        val text = formatPivotValue(price, kind)
                        val measured = textMeasurer.measure(text, labelStyle).size
                        TimeShareLabelRequest(price, Offset(x(pivot.endSlot), y(price)), Size(measured.width.toFloat(), measured.height.toFloat()), kind == PivotKind.ZG, true, text, false)
                    }
                } + structure.extremes.map { entry ->
                    val text = formatPivotValue(entry.price, PivotKind.EXTREME)
                    val measured = textMeasurer.measure(text, labelStyle).size
                    TimeShareLabelRequest(entry.price, Offset(x(entry.index), y(entry.price)), Size(measured.width.toFloat(), measured.height.toFloat()), !entry.buy, false, text, false)
                }
                // Only the labels placeLabels returns are drawn, each at the top-left of its
                // bounds.
                placeLabels(requests, size.width, size.height, 4f, emptyList()).forEach { label ->
                    drawText(textMeasurer, label.text, label.bounds.topLeft, labelStyle)
                }

                hover?.let { pointer ->
                    // The nearest slot, as calculateOffset places the keys' crosshair.
                    val slot = (pointer.x / size.width * 240f).roundToInt().coerceIn(0, points.last().slot)
                    val point = points[slot]
                    // Inverts y: a pointer at half the height in 10.3..9.7 reads 10.0.
                    val price = top - pointer.y / size.height * (top - bottom)
                    drawLine(textColor.copy(alpha = 0.5f), Offset(x(slot), 0f), Offset(x(slot), size.height))
                    drawLine(textColor.copy(alpha = 0.5f), Offset(0f, pointer.y), Offset(size.width, pointer.y))
                    // When findPivot matches this slot and price, the pivot's bounds are added as
                    // a second line of the readout.
                    val pivot = findPivot(structure.pivots, slot, price)
                    val text = buildString {
                        append("${point.time}  ${formatNumber(point.close, 2)}")
                        point.averagePrice?.let { append("  均 ${formatNumber(it, 2)}") }
                        pivot?.let { append("\n${formatPivotValue(it.high, PivotKind.ZG)}  ${formatPivotValue(it.low, PivotKind.ZD)}") }
                    }
                    drawText(textMeasurer, text, Offset(4f, 4f), labelStyle)
                }
            }
            // The order-book tip appears only when buildOrderBook yields one, pinned to the
            // top-right corner; its expanded flag lives in this composable.
            buildOrderBook(state.latestQuote, security.type)?.let { book ->
                TimeShareOrderBookTip(book, preClose, orderBookExpanded, { orderBookExpanded = it }, Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
            when {
                // Hints show only while there are no points: loading first, then an error, then
                // the empty notice when showStartHint is set.
                state.isLoading && points.isEmpty() -> MobileCompatibleText("加载中…", Modifier.align(Alignment.Center), color = textColor, fontSize = 12.sp)
                state.errorMessage != null && points.isEmpty() -> MobileCompatibleText(state.errorMessage ?: "", Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                showStartHint && points.isEmpty() -> MobileCompatibleText("暂无分时数据", Modifier.align(Alignment.Center), color = textColor, fontSize = 12.sp)
            }
        }
        if (secondary.volVisible) {
            Box(Modifier.fillMaxWidth().weight(presentation.resolveSecondaryFraction(0.25f))) {
                Canvas(Modifier.fillMaxSize()) {
                    // No points, or all volumes zero, leave the pane empty and also keep the
                    // division below off zero.
                    val maxVolume = points.maxOfOrNull { it.volumeShares }?.takeIf { it > 0.0 } ?: return@Canvas
                    // 241 positions share the width, slots 0 to 240; each bar takes 70% of one, at
                    // least 1 px. Example: 482 px gives 1.4 px.
                    val barWidth = (size.width / 241f * 0.7f).coerceAtLeast(1f)
                    points.forEachIndexed { index, point ->
                        val previous = if (index > 0) points[index - 1].close else preClose
                        val barHeight = (point.volumeShares / maxVolume * size.height).toFloat()
                        drawRect(
                            colorMode.getColor(previous, point.close),
                            Offset(point.slot / 240f * size.width - barWidth / 2f, size.height - barHeight),
                            Size(barWidth, barHeight),
                        )
                    }
                }
                MobileCompatibleText(
                    "VOL",
                    Modifier.align(Alignment.TopStart).padding(4.dp).clickable { onSecondaryChartConfigClick(SecondaryChartIndicatorType.VOL) },
                    color = textColor,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

private fun DrawScope.drawSeries(offsets: List<Offset>, color: Color) {
    // A path needs at least two points; fewer draws nothing.
    if (offsets.size < 2) return
    val path = Path().apply {
        moveTo(offsets.first().x, offsets.first().y)
        offsets.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(path, color, style = Stroke(width = 1.5f))
}

private fun DrawScope.drawPivots(pivots: List<TimeSharePenPivot>, config: PrimaryChartConfig, x: (Int) -> Float, y: (Double) -> Float) {
    pivots.forEach { pivot ->
        val topLeft = Offset(x(pivot.startSlot), y(pivot.high))
        // High maps to a smaller y than low, so the height is positive when high exceeds low.
        val size = Size(x(pivot.endSlot) - topLeft.x, y(pivot.low) - topLeft.y)
        drawRect(config.penPivot.color, topLeft, size)
        drawRect(config.penPivot.borderColor, topLeft, size, style = Stroke(width = config.penPivot.borderLineWidth))
        // Children are drawn after their parent, so nested boxes paint over the parent's fill.
        drawPivots(pivot.children, config, x, y)
    }
}
