package app.chan.client.chart.indicator

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.ext.TechnicalIndicators
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.divergenceKey
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.LocalDrawingRecord
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciElementType
import chan.client.chart.indicator.fibonacci.computeFibonacci
import chan.client.chart.indicator.fibonacci.fibonacciAnchorFromPens
import chan.client.chart.indicator.fibonacci.fibonacciAnchorFromSegments
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig
import dzx.chan.client.chart.mapping.buildPenCoordinates
import dzx.chan.client.chart.mapping.buildPenPivotCoordinates
import dzx.chan.client.chart.mapping.buildSegmentCoordinates
import dzx.chan.client.chart.mapping.buildSegmentPivotCoordinates
import dzx.chan.client.chart.mapping.buildTrendCoordinates
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseIntent
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MAConfig
import dzx.chan.client.chart.explanation.TradePointSnapshot
import app.chan.client.mobile.ChartText
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight as LocalCompactLayout
import dzx.chan.client.window.AdaptiveWindowLocals.isLargeScreen as isCompactLayout
import app.chan.client.theme.marketColorMode
import app.chan.client.theme.upCandleStyle
import dzx.chan.client.ui.color.AppTheme
import app.chan.client.util.SessionStore
import chan.kernel.DivergenceType

/**
 * Hit-tests interval-nesting icons, growing each icon's bounds by tolerance on every side. Returns
 * null when the list is empty or no grown bounds contain the position.
 */
fun findIntervalNestingIconAt(
    position: Offset,
    icons: List<IntervalNestingIconCoordinate>,
    tolerance: Float,
): IntervalNestingIconCoordinate? {
    // A negative tolerance is clamped to 0 so the rectangle can never shrink or turn inside out.
    val padding = tolerance.coerceAtLeast(0f)
    // The last drawn icon lies on top, so it is tested first
    return icons.asReversed().firstOrNull { icon ->
        val bounds = icon.bounds
        // Rect.contains includes the left and top edges but excludes the right and bottom ones.
        // With bounds 10..30 and padding 12, x from -2 up to but not including 42 is a hit.
        Rect(
            bounds.left - padding,
            bounds.top - padding,
            bounds.right + padding,
            bounds.bottom + padding
        ).contains(position)
    }
}

@Composable
fun PrimaryChart(
    modifier: Modifier = Modifier.fillMaxSize(),
    sharedState: ChartSharedState,
    mouseState: ChartMouseState,
    state: PrimaryChartState,
    config: PrimaryChartConfig = PrimaryChartConfig(),
    axisLabelPosition: ChartAxisLabelPosition? = ChartAxisLabelPosition.RIGHT_OUTSIDE,
    reserveAxisSpace: Boolean = config.scaleVisible,
    macdIndicatorConfig: MACDIndicatorConfig =
        MACDIndicatorConfig(),
    event: ChartInteractionListener = object : ChartInteractionListener {},
    onIntent: (PrimaryChartIntent) -> Unit,
    onMouseIntent: (ChartMouseIntent) -> Unit,
    onFibonacciElementTypeChange: (FibonacciElementType) -> Unit = {},
    chartTitle: String? = null,
    keyboardShortcutsEnabled: Boolean = true,
    inspectedTradePoint: TradePointSnapshot? = null,
    evidenceFocus: Int = -2,
    drawingInteraction: DrawingState? = null,
    drawingRecords: List<LocalDrawingRecord> = emptyList(),
    drawingAccount: String? = "",
    drawingScopeState: DrawingScopeState? = null,
    onDrawingUpdate: (ChartDrawing, ChartDrawing) -> Unit = { _, _ -> },
    onDrawingDelete: (ChartDrawing) -> Unit = {},
    onDrawingConflict: (String, Boolean) -> Unit = { _, _ -> },
    onDrawingActivate: (Offset) -> Unit = {},
) {
    // Compact layout depends on both the session platform and the locally provided layout flag.
    val platformType = SessionStore.getInstance().platformType()
    val compactLayout = isCompactLayout(platformType, LocalCompactLayout.current)
    val requester = remember { FocusRequester() }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Each lambda instance is replaced only when indicatorData changes, so readers see a stable
    // function between data updates.
    val maValuesOf = remember(state.indicatorData) {
        { maConfig: MAConfig -> computeMaValues(state, maConfig) }
    }
    val maLegendValuesOf = remember(state.indicatorData) {
        { maConfig: MAConfig -> computeMaLegendValues(state, maConfig) }
    }
    val bollValuesOf = remember(state.indicatorData) {
        { bollConfig: BOLLIndicatorConfig -> computeBollValues(state, bollConfig) }
    }

    // MACD is recomputed only when market data or one of the three periods changes; other MACD
    // config fields do not trigger it.
    val macdDataCache = remember(
        sharedState.marketData,
        macdIndicatorConfig.difPeriod,
        macdIndicatorConfig.deaPeriod,
        macdIndicatorConfig.macdPeriod
    ) {
        val closes = sharedState.marketData.map { it.close }
        TechnicalIndicators.macd(
            closes,
            macdIndicatorConfig.difPeriod,
            macdIndicatorConfig.deaPeriod,
            macdIndicatorConfig.macdPeriod
        )
    }

    // Plot size changes are forwarded as intents rather than written to state here.
    val onChartSizeChanged: (Size) -> Unit = { size -> dispatchChartSize(onIntent, size) }
    val onSecondaryContainer = MaterialTheme.colorScheme.onSecondaryContainer
    val colorMode = MaterialTheme.marketColorMode
    val candleStyle = MaterialTheme.upCandleStyle

    // The anchor is rebuilt on every composition; the remember below recomputes only when it
    // compares unequal. A null anchor, such as no pens or segments, yields no Fibonacci overlay.
    val fibonacciAnchor = when (config.fibonacciIndicatorConfig.elementType) {
        FibonacciElementType.PEN -> fibonacciAnchorFromPens(sharedState.chanResult.pens)
        FibonacciElementType.SEGMENT -> fibonacciAnchorFromSegments(sharedState.chanResult.segments)
    }
    val fibonacci = remember(
        config.fibonacciVisible,
        config.fibonacciIndicatorConfig.elementType,
        fibonacciAnchor
    ) {
        // Hidden or anchorless Fibonacci is null, so the range is null and the lines are an empty
        // list downstream.
        if (config.fibonacciVisible && fibonacciAnchor != null) computeFibonacci(fibonacciAnchor) else null
    }
    val fibonacciRange = fibonacci?.range
    val fibonacciLines = fibonacci?.lines ?: emptyList()

    val isPointerPressed = remember { mutableStateOf(false) }
    val isHovering = remember { mutableStateOf(false) }
    val pointerPosition = remember { mutableStateOf(Offset.Zero) }
    // These State holders let long-lived pointer and key handlers read the latest arguments
    // without being recreated on each recomposition.
    val currentMouseState = rememberUpdatedState(mouseState)
    val currentEvent = rememberUpdatedState(event)
    val currentDrawingRecords = rememberUpdatedState(drawingRecords)
    val currentOnDrawingUpdate = rememberUpdatedState(onDrawingUpdate)
    val currentOnDrawingActivate = rememberUpdatedState(onDrawingActivate)
    val currentSharedState = rememberUpdatedState(sharedState)
    val isDrawingDragged = remember { mutableStateOf(false) }
    val pendingDrawing = remember { mutableStateOf<ChartDrawing?>(null) }
    // Touch slop around icons; at density 2 this is 24 px.
    val iconHitPadding = with(density) { 12.dp.toPx() }

    // Keys list every sharedState field the pen geometry depends on. A hidden layer yields an
    // empty list without building anything.
    val penCoordinates = remember(
        config.pen.visible,
        sharedState.marketData,
        sharedState.chanResult.pens,
        sharedState.priceRange,
        sharedState.chartSize,
        sharedState.contentOffset,
        sharedState.dataRevision,
        sharedState.viewport
    ) {
        if (config.pen.visible) buildPenCoordinates(sharedState) else emptyList()
    }
    val penPivotCoordinates = remember(
        config.penPivot.visible,
        sharedState.marketData,
        sharedState.chanResult.penPivots,
        sharedState.chanResult.segments,
        sharedState.priceRange,
        sharedState.chartSize,
        sharedState.contentOffset,
        sharedState.dataRevision,
        sharedState.viewport
    ) {
        if (config.penPivot.visible) buildPenPivotCoordinates(sharedState) else emptyList()
    }
    // Keyed on the whole sharedState, so any change to it rebuilds the trend geometry.
    val trendCoordinates = remember(sharedState, config.trend) {
        buildTrendCoordinates(sharedState, config.trend)
    }
    // Publishes the geometry to the mouse state whenever the list changes, so hover and click
    // hit-testing match what is drawn.
    LaunchedEffect(trendCoordinates) {
        onMouseIntent(ChartMouseIntent.TrendCoordinatesChanged(trendCoordinates))
    }
    val segmentCoordinates = remember(
        config.segment.visible,
        sharedState.marketData,
        sharedState.chanResult.segments,
        sharedState.priceRange,
        sharedState.chartSize,
        sharedState.contentOffset,
        sharedState.dataRevision,
        sharedState.viewport
    ) {
        if (config.segment.visible) buildSegmentCoordinates(sharedState) else emptyList()
    }
    val segmentPivotCoordinates = remember(
        config.segmentPivot.visible,
        sharedState.marketData,
        sharedState.chanResult.segmentPivots,
        sharedState.priceRange,
        sharedState.chartSize,
        sharedState.contentOffset,
        sharedState.dataRevision,
        sharedState.viewport
    ) {
        if (config.segmentPivot.visible) buildSegmentPivotCoordinates(sharedState) else emptyList()
    }
    // Text measurer and density are keys because label sizes feed into the trade-point geometry.
    val tradePointCoordinates = remember(
        config.pen.visible,
        config.segment.visible,
        config.buy1PointVisible,
        config.buy2PointVisible,
        config.buy3PointVisible,
        config.sell1PointVisible,
        config.sell2PointVisible,
        config.sell3PointVisible,
        sharedState.marketData,
        sharedState.chanResult.buy1Points,
        sharedState.chanResult.buy2Points,
        sharedState.chanResult.buy3Points,
        sharedState.chanResult.sell1Points,
        sharedState.chanResult.sell2Points,
        sharedState.chanResult.sell3Points,
        sharedState.priceRange,
        sharedState.chartSize,
        sharedState.contentOffset,
        sharedState.dataRevision,
        sharedState.viewport,
        textMeasurer,
        density
    ) {
        buildTradePointCoordinates(sharedState, textMeasurer, config, density)
    }
    val divergenceCoordinates = remember(
        sharedState,
        config.segment.visible,
        config.trend.visible,
        config.segmentTopDivergence,
        config.segmentBottomDivergence,
        textMeasurer,
        density
    ) {
        buildDivergenceCoordinates(sharedState, config, textMeasurer, density)
    }
    // The selection is keyed by security code and frequency, so switching either starts with
    // nothing selected.
    val selectedDivergence = remember(mouseState.security?.code, sharedState.freq) {
        mutableStateOf<Pair<DivergenceType, Int>?>(null)
    }
    // Looked up again on every composition, so it becomes null once the divergence leaves the
    // result or config hides it. The stored key is kept.
    val selectedDivergencePoint = selectedDivergence.value?.let { key ->
        sharedState.chanResult.segmentDivergences.firstOrNull { point ->
            divergenceKey(point) == key && isDivergenceVisible(point, config)
        }
    }
    LaunchedEffect(divergenceCoordinates) {
        onMouseIntent(ChartMouseIntent.DivergenceCoordinatesChanged(divergenceCoordinates))
    }

    // Runs once after the first composition, when the focusRequester modifier is attached, so
    // arrow keys work without a click first.
    LaunchedEffect(Unit) {
        requester.requestFocus()
    }
    LaunchedEffect(penCoordinates) {
        onMouseIntent(ChartMouseIntent.PenCoordinatesChanged(penCoordinates))
    }
    LaunchedEffect(penPivotCoordinates) {
        onMouseIntent(ChartMouseIntent.PenPivotCoordinatesChanged(penPivotCoordinates))
    }
    LaunchedEffect(segmentCoordinates) {
        onMouseIntent(ChartMouseIntent.SegmentCoordinatesChanged(segmentCoordinates))
    }
    LaunchedEffect(segmentPivotCoordinates) {
        onMouseIntent(ChartMouseIntent.SegmentPivotCoordinatesChanged(segmentPivotCoordinates))
    }
    LaunchedEffect(tradePointCoordinates) {
        onMouseIntent(ChartMouseIntent.TradePointCoordinatesChanged(tradePointCoordinates))
    }

    // Key handling needs focusRequester and focusable on this Box. Without focusable, the
    // requested focus has nowhere to land and arrow keys never arrive.
    Box(
        modifier = modifier.fillMaxSize()
            .focusRequester(requester)
            .onKeyEvent { keyEvent ->
                if (keyboardShortcutsEnabled && keyEvent.type == KeyEventType.KeyDown) {
                    when (keyEvent.key) {
                        Key.DirectionUp -> {
                            // Up and down pass a unit offset only; the listener decides how far a
                            // step scrolls.
                            currentEvent.value.onKeyboardScroll(
                                Offset(0f, -1f)
                            )
                            true
                        }

                        Key.DirectionDown -> {
                            currentEvent.value.onKeyboardScroll(
                                Offset(0f, 1f)
                            )
                            true
                        }

                        Key.DirectionLeft -> {
                            // Steps the cursor by one candle width, for example x 300 with
                            // candleWidth 8 becomes 292. With no cursor shown nothing moves, yet
                            // the key is still consumed.
                            mouseState.cursorPosition?.let { cursorPos ->
                                val newX = cursorPos.x - sharedState.viewport.candleWidth
                                currentEvent.value.onCursorMove(
                                    Offset(newX, cursorPos.y),
                                    "primary"
                                )
                            }
                            true
                        }

                        Key.DirectionRight -> {
                            mouseState.cursorPosition?.let { cursorPos ->
                                val newX = cursorPos.x + sharedState.viewport.candleWidth
                                currentEvent.value.onCursorMove(
                                    Offset(newX, cursorPos.y),
                                    "primary"
                                )
                            }
                            true
                        }

                        else -> false
                    }
                } else false
            }
            .focusable(),
        contentAlignment = Alignment.TopStart
    )
    {
        // The spinner is an overlay; the chart below still composes while loading.
        if (sharedState.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(50.dp),
                    color = AppTheme.selectedColor(),
                    strokeWidth = 4.dp
                )
            }
        }
        val intervalNestings = sharedState.intervalNestings
        // An explicit title takes precedence over the frequency label. With no title and freq
        // NONE, no label is shown.
        if (chartTitle != null) {
            // End padding keeps the title clear of the axis when its space is reserved. With
            // axisWidth 60 it is 68 dp.
            val axisOffset =
                if (reserveAxisSpace) sharedState.axisWidth.dp + 8.dp + 0.dp
                else 8.dp
            ChartText(
                text = chartTitle,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(
                        start = 8.dp,
                        top = 2.dp,
                        end = axisOffset
                    ),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        else if (sharedState.freq != KlineFreq.NONE) {
            ChartText(
                text = sharedState.freq.description,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(
                        horizontal = 8.dp,
                        vertical = 2.dp
                    ),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
            )
        }
        if (intervalNestings.isNotEmpty()) {
            // A separator goes only between labels that resolved. Numbering follows the list
            // position, so a skipped interval leaves a gap, for example labels 2 and 3 only.
            var hasPreviousLabel = false
            val nestingText = buildString {
                intervalNestings.forEachIndexed { index, nesting ->
                    val startIndex = nesting.startIndex
                    val endIndex = nesting.endIndex
                    if (startIndex != null && endIndex != null) {
                        // getOrNull skips intervals whose indices fall outside the loaded data
                        // instead of throwing.
                        val start = sharedState.marketData.getOrNull(startIndex)
                        val end = sharedState.marketData.getOrNull(endIndex)
                        if (start != null && end != null) {
                            if (hasPreviousLabel) append(" , ")
                            append("区间${index + 1}：${start.time} ~ ${end.time}")
                            hasPreviousLabel = true
                        }
                    }
                }
            }
            // Nothing is shown when no interval resolved to two known candles.
            if (nestingText.isNotBlank()) {
                ChartText(
                    text = nestingText,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(
                            horizontal = 8.dp,
                            vertical = 2.dp
                        ),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                )
            }
        }

        Column(
            modifier = modifier.fillMaxSize()
        ) {
            // The plot and the price axis are laid out side by side. The axis slot is omitted or
            // placed according to axisLabelPosition and reserveAxisSpace.
            ChartAxisLayout(
                axisLabelPosition,
                sharedState.axisWidth.dp,
                config.scaleVisible,
                reserveAxisSpace,
                content = {
                    // Plot area: candles, indicators, overlays and drawings
                    PrimaryChartPlot(
                        compactLayout,
                        iconHitPadding,
                        currentMouseState,
                        currentDrawingRecords,
                        drawingInteraction,
                        currentSharedState,
                        currentOnDrawingActivate,
                        currentOnDrawingUpdate,
                        onMouseIntent,
                        currentEvent,
                        selectedDivergence,
                        isDrawingDragged,
                        isPointerPressed,
                        pointerPosition,
                        isHovering,
                        pendingDrawing,
                        sharedState,
                        config,
                        fibonacci,
                        textMeasurer,
                        onSecondaryContainer,
                        maValuesOf,
                        maLegendValuesOf,
                        bollValuesOf,
                        colorMode,
                        candleStyle,
                        onChartSizeChanged,
                        selectedDivergencePoint,
                        fibonacciRange,
                        fibonacciLines,
                        onFibonacciElementTypeChange,
                        divergenceCoordinates,
                        inspectedTradePoint,
                        evidenceFocus,
                        drawingRecords,
                        mouseState,
                        state,
                        axisLabelPosition,
                        macdDataCache,
                        chartTitle,
                        drawingAccount,
                        drawingScopeState,
                        onDrawingUpdate,
                        onDrawingDelete,
                        onDrawingConflict,
                        requester
                    )
                },
                axis = {
                    // Price axis beside the plot area
                    PrimaryChartAxis(
                        axisLabelPosition,
                        sharedState,
                        compactLayout,
                        config,
                        colorMode,
                        currentEvent,
                        mouseState,
                        requester
                    )
                }
            )
        }

    }

}
