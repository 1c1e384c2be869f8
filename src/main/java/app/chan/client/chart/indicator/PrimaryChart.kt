/*
 * Renders the primary candlestick chart: candles with MA, EMA and BOLL lines, Fibonacci levels,
 * chan overlays, trade-point labels, interval nestings, user drawings, crosshair, info popups and
 * a price axis. PrimaryChart derives coordinate lists from ChartSharedState and the config with
 * remember, then publishes each list through onMouseIntent so hover hit-testing uses the same
 * geometry that is drawn. PrimaryChartContent stacks the layers in one Box, where later children
 * paint over earlier ones. Gesture handlers and the key handler read State wrappers at event time,
 * so a detector started once still sees current data.
 */
package app.chan.client.chart.indicator

import dzx.chan.client.screen.favorite.favoriteKeyboardFocusOnPress
import dzx.chan.client.screen.favorite.toChartNavigationAction
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.chan.client.chart.model.BOLLData
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.MAConfig
import app.chan.client.chart.model.MacdData
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.Pivot
import app.chan.client.chart.model.RangeTradingStatisticsUtil
import app.chan.client.chart.model.SellPoint
import app.chan.client.chart.model.VisiblePriceData
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.ThemeColor
import app.chan.client.mobile.drawText
import app.chan.client.theme.marketColorMode
import app.chan.client.theme.upCandleStyle
import app.chan.client.util.LogHolder
import app.chan.client.util.SessionStore
import chan.client.chart.drawing.ChartDrawing
import chan.client.chart.drawing.DrawingCanvas
import chan.client.chart.drawing.DrawingProperties
import chan.client.chart.drawing.DrawingScopeState
import chan.client.chart.drawing.DrawingState
import chan.client.chart.drawing.LocalDrawingRecord
import chan.client.chart.indicator.fibonacci.FibonacciDrawingSnapshot
import chan.client.chart.indicator.fibonacci.FibonacciElementType
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciLevel
import chan.client.chart.indicator.fibonacci.FibonacciRange
import chan.client.chart.indicator.fibonacci.LineType2
import chan.client.chart.indicator.fibonacci.buildDrawingSnapshot
import chan.client.chart.indicator.fibonacci.buildSourceSnapshot
import chan.client.chart.indicator.fibonacci.buildSourceSnapshotFromSegments
import chan.kernel.SegmentDivergencePoint
import chan.kernel.SegmentKind
import co.touchlab.kermit.Logger
import dzx.chan.client.chart.draw.ChartDrawMetrics
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.draw.KLineDrawGeometry
import dzx.chan.client.chart.draw.LabelStyle
import dzx.chan.client.chart.draw.TrendRenderer
import dzx.chan.client.chart.draw.buildCacheKey
import dzx.chan.client.chart.draw.buildDrawGeometry
import dzx.chan.client.chart.draw.createDrawMetrics
import dzx.chan.client.chart.draw.dpToPx
import dzx.chan.client.chart.draw.draw
import dzx.chan.client.chart.draw.drawKLine
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import dzx.chan.client.chart.explanation.TradePointBasisHighlight
import dzx.chan.client.chart.explanation.TradePointSnapshot
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.ext.TechnicalIndicators
import dzx.chan.client.ext.format.chineseWeekdayOf
import dzx.chan.client.ext.format.formatLargeNumber
import dzx.chan.client.ext.format.formatNumber
import dzx.chan.client.ext.format.formatNumber as formatPrice
import dzx.chan.client.window.AdaptiveWindowLocals
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight
import dzx.chan.client.window.AdaptiveWindowLocals.LocalWindowProfile
import dzx.chan.client.window.WidthClass
import trading.chan.client.chart.coordinate.CoordinateUtils
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate
import trading.chan.client.chart.coordinate.IntervalNestingLabelCoordinate
import trading.chan.client.chart.coordinate.PenCoordinate
import trading.chan.client.chart.coordinate.PenPivotCoordinate
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import trading.chan.client.chart.coordinate.RectCoordinate
import trading.chan.client.chart.coordinate.SegmentCoordinate
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import trading.chan.client.chart.coordinate.SegmentPivotCoordinate
import trading.chan.client.chart.coordinate.TradePointCoordinate
import trading.chan.client.chart.coordinate.TrendCoordinate
import trading.chan.client.chart.coordinate.buildInfoRows
import trading.chan.client.chart.coordinate.isTradeLabelVisible
import kotlin.math.abs

/**
 * Returns the interval nesting icon whose rect, grown by tolerance on every side, contains the
 * position. Returns null when no rect contains it or the list is empty. A negative tolerance
 * counts as zero, so the hit box is never smaller than the drawn rect.
 */
fun findIntervalNestingIconAt(
    position: Offset,
    icons: List<IntervalNestingIconCoordinate>,
    tolerance: Float,
): IntervalNestingIconCoordinate? {
    val padding = tolerance.coerceAtLeast(0f)
    // The last drawn icon lies on top, so it is tested first
    return icons.asReversed().firstOrNull { icon ->
        val bounds = icon.rect
        // Compose Rect.contains includes the left and top edges and excludes the right and bottom
        // edges. For example, a rect spanning x 10 to 20 with tolerance 4 accepts x from 6 up to,
        // but not including, 24.
        Rect(
            bounds.left - padding,
            bounds.top - padding,
            bounds.right + padding,
            bounds.bottom + padding
        ).contains(position)
    }
}

/**
 * Root composable of the primary chart. It owns the focus requester, the remembered overlay
 * coordinates and the divergence selection, and passes the rest to PrimaryChartContent and to the
 * axis layer. With drawingInteraction null, neither the drawing canvas nor the drawing properties
 * panel is composed. The evidenceFocus value, -2 by default, is passed unchanged to
 * TradePointBasisHighlight.
 */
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
    onIntent: (PrimaryChartConfigIntent) -> Unit,
    onMouseIntent: (ChartMouseAction) -> Unit,
    onFibonacciElementTypeChange: (LineType2) -> Unit = {},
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
    // Compact (touch) layout depends on both the session platform and the locally provided flag.
    val platformType = SessionStore.host.platformType
    // This flag selects the touch gesture handler over the drag handler in PrimaryChartContent. It
    // is also passed as the hasMarketData argument of floatingLabelLayer, where it decides whether
    // the latest-price label is suppressed on a left overlay axis.
    val compactLayout = AdaptiveWindowLocals.isLargeScreen(platformType, LocalShortHeight.current)
    // The same requester takes focus on first composition, takes it back on a press through
    // favoriteKeyboardFocusOnPress, and takes it again after a click on the latest-price label.
    // Focus is what lets onKeyEvent receive the arrow keys.
    val requester = remember { FocusRequester() }
    // A single measurer is shared by the trade labels, the divergence labels and the overlay
    // painters. It is also a remember key, so a new measurer rebuilds the label coordinates.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // MACD values are recomputed only when the market list or one of the three periods changes.
    // The result reaches the floating info layer, where buildSummaryRows turns it into the MACD
    // area rows of the element popups.
    val macdDataCache = remember(
        sharedState.markets,
        macdIndicatorConfig.difPeriod,
        macdIndicatorConfig.deaPeriod,
        macdIndicatorConfig.macdPeriod
    ) {
        // Closes are taken in market order and passed as a plain list of doubles.
        val closes = sharedState.markets.map { it.close }
        TechnicalIndicators.macd(
            closes,
            macdIndicatorConfig.difPeriod,
            macdIndicatorConfig.deaPeriod,
            macdIndicatorConfig.macdPeriod
        )
    }

    // Theme values are read here, in composable scope, because the Canvas draw lambdas below
    // cannot read MaterialTheme.
    val onSecondaryContainer = MaterialTheme.colorScheme.onSecondaryContainer
    val colorMode = MaterialTheme.marketColorMode
    val candleStyle = MaterialTheme.upCandleStyle

    // A null source, such as fewer than two confirmed pens or segments, yields no Fibonacci overlay.
    val fibonacci = remember(
        config.fibonacciVisible,
        config.fibonacciIndicatorConfig.elementType,
        sharedState.chan.pens,
        sharedState.chan.segments
    ) {
        // With Fibonacci hidden, the source is null and nothing is built. Otherwise the element
        // type picks whether the range comes from pens or from segments.
        val source = if (!config.fibonacciVisible) null else when (config.fibonacciIndicatorConfig.elementType) {
            FibonacciElementType.PEN -> buildSourceSnapshot(sharedState.chan.pens)
            FibonacciElementType.SEGMENT -> buildSourceSnapshotFromSegments(sharedState.chan.segments)
        }
        // The drawing snapshot is built only from a non-null source, so a null source leaves
        // fibonacci null, and both the level drawing and the type link are skipped.
        source?.let { buildDrawingSnapshot(it) }
    }

    // These wrappers let the key handler and the pointerInput detectors, which outlive single
    // compositions, read the latest listener, mouse state, records and callbacks at event time
    // without restarting their coroutines.
    val currentMouseState = rememberUpdatedState(mouseState)
    val currentEvent = rememberUpdatedState(event)
    val currentDrawingRecords = rememberUpdatedState(drawingRecords)
    val currentOnDrawingUpdate = rememberUpdatedState(onDrawingUpdate)
    val currentOnDrawingActivate = rememberUpdatedState(onDrawingActivate)
    val currentSharedState = rememberUpdatedState(sharedState)
    // Twelve dp in pixels at the current density, for example 36 px at density 3. It widens the
    // tap target of interval icons in touch mode and is the pointerInput key of the touch handler.
    val iconHitPadding = with(density) { 12.dp.toPx() }

    // A hidden layer yields an empty list without building anything.
    val penCoordinates = remember(config.pen.visible, sharedState) {
        if (config.pen.visible) ChartOverlayPainter.buildPenCoordinates(sharedState) else emptyList()
    }
    val penPivotCoordinates = remember(config.penPivot.visible, sharedState) {
        if (config.penPivot.visible) ChartOverlayPainter.penPivotCoordinates(sharedState) else emptyList()
    }
    // Trend points are built without a visibility check here. config.trend is passed to the
    // renderer and is a remember key, so any change in the trend settings rebuilds the list.
    val trendCoordinates = remember(sharedState, config.trend) {
        TrendRenderer.buildTrendPoints(sharedState, config.trend)
    }
    val segmentCoordinates = remember(config.segment.visible, sharedState) {
        if (config.segment.visible) ChartOverlayPainter.buildSegmentCoordinates(sharedState) else emptyList()
    }
    val segmentPivotCoordinates = remember(config.segmentPivot.visible, sharedState) {
        if (config.segmentPivot.visible) ChartOverlayPainter.segmentPivotCoordinates(sharedState) else emptyList()
    }
    // The whole config is a key, so toggling any setting, not only a trade-point flag, rebuilds
    // the trade labels. Density is a key because the label gaps are converted from dp.
    val tradePointCoordinates = remember(config, sharedState, textMeasurer, density) {
        calculateTradePointCoordinates(sharedState, textMeasurer, config, density)
    }
    // The divergence label coordinates come from layoutLabels with the same inputs, so they are
    // rebuilt together with the trade labels.
    val divergenceCoordinates = remember(sharedState, config, textMeasurer, density) {
        layoutLabels(sharedState, config, textMeasurer, density)
    }
    // The selection is stored as a (kind, index) key rather than as a point. Because the remember
    // is keyed on the security code and the frequency, switching either one creates fresh state
    // and clears the selection.
    val selectedDivergence = remember(mouseState.security?.code, sharedState.klineFreq) {
        mutableStateOf<Pair<SegmentKind, Int>?>(null)
    }
    // The key is resolved again on every composition against allDivergences. A recomputed point
    // therefore stays selected, while a point that is gone or hidden by config resolves to null,
    // which removes the details panel and the highlight even though the key stays set.
    val selectedDivergencePoint = selectedDivergence.value?.let { key ->
        sharedState.chan.allDivergences.firstOrNull { point ->
            CoordinateUtils.getTypeAndIndex(point) == key && isDivergenceVisible(point, config)
        }
    }

    // Publishes the geometry to the mouse state whenever a list changes, so hover and click
    // hit-testing match what is drawn.
    LaunchedEffect(trendCoordinates) {
        // Each effect is keyed on its list, and keys compare by equality, so the intent is sent
        // again only when a list unequal to the previous one arrives.
        onMouseIntent(ChartMouseAction.ChangeTrendCoordinates(trendCoordinates))
    }
    LaunchedEffect(divergenceCoordinates) {
        onMouseIntent(ChartMouseAction.ChangeSegmentDivergenceCoordinates(divergenceCoordinates))
    }
    // Keyed on Unit, this runs once when the chart enters composition, so the arrow keys work
    // before any click.
    LaunchedEffect(Unit) {
        requester.requestFocus()
    }
    LaunchedEffect(penCoordinates) {
        onMouseIntent(ChartMouseAction.ChangePenCoordinates(penCoordinates))
    }
    LaunchedEffect(penPivotCoordinates) {
        onMouseIntent(ChartMouseAction.ChangePenPivotCoordinates(penPivotCoordinates))
    }
    LaunchedEffect(segmentCoordinates) {
        onMouseIntent(ChartMouseAction.ChangeSegmentCoordinates(segmentCoordinates))
    }
    LaunchedEffect(segmentPivotCoordinates) {
        onMouseIntent(ChartMouseAction.ChangeSegmentPivotCoordinates(segmentPivotCoordinates))
    }
    LaunchedEffect(tradePointCoordinates) {
        onMouseIntent(ChartMouseAction.ChangeTradePointCoordinates(tradePointCoordinates))
    }

    // The root box carries focus and keyboard handling. Its children are the loading spinner, the
    // title or frequency text, the interval summary and the plot-and-axis column.
    Box(
        modifier = modifier.fillMaxSize()
            .focusRequester(requester)
            // A press on the chart takes the focus back (from the search field), so the arrow keys reach it again.
            .favoriteKeyboardFocusOnPress(keyboardShortcutsEnabled, requester)
            .onKeyEvent { keyEvent ->
                if (keyboardShortcutsEnabled && keyEvent.type == KeyEventType.KeyDown) {
                    // Each handled key returns true so the event is consumed. The else branch
                    // returns false for keys with no navigation action, letting them propagate.
                    when (keyEvent.key) {
                        Key.DirectionUp -> {
                            // Up and down pass a unit wheel delta only; the listener decides how
                            // far a step zooms.
                            currentEvent.value.onTap(Offset(0f, -1f))
                            true
                        }

                        Key.DirectionDown -> {
                            currentEvent.value.onTap(Offset(0f, 1f))
                            true
                        }

                        Key.DirectionLeft -> {
                            // Steps the cursor by one candle. With no cursor shown nothing moves,
                            // yet the key is still consumed.
                            mouseState.position?.let { cursorPos ->
                                val newX = cursorPos.x - sharedState.lineSize.totalExtent
                                // The step equals one candle pitch, for example cursor x 200 with
                                // totalExtent 8 moves to 192. The "primary" tag matters:
                                // floatingLabelLayer shows the crosshair price label only when the
                                // mouse state flag equals it.
                                currentEvent.value.onMouseMove(Offset(newX, cursorPos.y), "primary")
                            }
                            true
                        }

                        Key.DirectionRight -> {
                            mouseState.position?.let { cursorPos ->
                                val newX = cursorPos.x + sharedState.lineSize.totalExtent
                                currentEvent.value.onMouseMove(Offset(newX, cursorPos.y), "primary")
                            }
                            true
                        }

                        // Home and End move the view to the first and last bars.
                        else -> toChartNavigationAction(keyEvent.key, keyEvent.type, true, false)
                            ?.let { currentEvent.value.onNavigate(it); true } ?: false
                    }
                } else false
            }
            .focusable(),
        contentAlignment = Alignment.TopStart
    )
    {
        // The spinner is added on top while loading, but the chart content below is still composed
        // and drawn.
        if (sharedState.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(50.dp),
                    color = ThemeColor.color,
                    strokeWidth = 4.dp
                )
            }
        }
        val intervalNestings = sharedState.intervalNestings
        // A given chart title takes precedence over the frequency description. When the frequency
        // is NONE and there is no title, no top label is shown.
        if (chartTitle != null) {
            // End padding keeps the title clear of the axis when its space is reserved. With
            // scaleWidth 60 it is 68 dp.
            val axisOffset =
                if (reserveAxisSpace) sharedState.scaleWidth.dp + 8.dp + 0.dp
                else 8.dp
            MobileCompatibleText(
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
        else if (sharedState.klineFreq != KlineFreq.NONE) {
            MobileCompatibleText(
                text = sharedState.klineFreq.description,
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
        // Builds a one-line summary of interval time spans, anchored at the bottom-left of the
        // chart.
        if (intervalNestings.isNotEmpty()) {
            var hasPreviousLabel = false
            // An interval contributes only when both indices are set and both candles exist.
            // Numbering uses the position in the full list, so if the second interval has no end
            // index, the text shows intervals 1 and 3.
            val nestingText = buildString {
                intervalNestings.forEachIndexed { index, nesting ->
                    val startIndex = nesting.startIndex
                    val endIndex = nesting.endIndex
                    if (startIndex != null && endIndex != null) {
                        val start = sharedState.markets.getOrNull(startIndex)
                        val end = sharedState.markets.getOrNull(endIndex)
                        if (start != null && end != null) {
                            // The flag puts a separator only between entries actually written,
                            // never before the first one.
                            if (hasPreviousLabel) append(" , ")
                            append("区间${index + 1}：${start.time} ~ ${end.time}")
                            hasPreviousLabel = true
                        }
                    }
                }
            }
            // If no interval resolved to two candles, the text is empty and no label is composed.
            if (nestingText.isNotBlank()) {
                MobileCompatibleText(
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
            modifier = Modifier.fillMaxSize()
        ) {
            // The plot and the price axis are laid out side by side. With no axis position the
            // axis is not shown.
            val labelPosition = axisLabelPosition ?: ChartAxisLabelPosition.RIGHT_OUTSIDE
            // PrimaryChartContent receives both the State wrappers, read by gesture handlers at
            // event time, and the plain values, read during this composition.
            ChartAxisLabelLayout(
                labelPosition,
                sharedState.scaleWidth.dp,
                config.scaleVisible && axisLabelPosition != null,
                reserveAxisSpace,
                plot = {
                    // Plot area: candles, indicators, overlays and drawings
                    PrimaryChartContent(
                        touchMode = compactLayout,
                        iconHitPadding = iconHitPadding,
                        mouseStateRef = currentMouseState,
                        drawingRecordsRef = currentDrawingRecords,
                        drawingState = drawingInteraction,
                        sharedStateRef = currentSharedState,
                        onDrawingActivateRef = currentOnDrawingActivate,
                        onDrawingUpdateRef = currentOnDrawingUpdate,
                        drawingAccount = drawingAccount,
                        drawingScopeState = drawingScopeState,
                        onDrawingDelete = onDrawingDelete,
                        onDrawingConflict = onDrawingConflict,
                        onMouseIntent = onMouseIntent,
                        listener = currentEvent,
                        selectedDivergence = selectedDivergence,
                        sharedState = sharedState,
                        config = config,
                        fibonacci = fibonacci,
                        textMeasurer = textMeasurer,
                        textColor = onSecondaryContainer,
                        maValuesOf = state::getMa,
                        emaValuesOf = state::getEma,
                        bollValuesOf = state::getBoll,
                        colorMode = colorMode,
                        upCandleStyle = candleStyle,
                        selectedDivergencePoint = selectedDivergencePoint,
                        onFibonacciElementTypeChange = onFibonacciElementTypeChange,
                        divergenceCoordinates = divergenceCoordinates,
                        tradePoint = inspectedTradePoint,
                        evidenceFocus = evidenceFocus,
                        drawingRecords = drawingRecords,
                        mouseState = mouseState,
                        state = state,
                        axisLabelPosition = labelPosition,
                        macdData = macdDataCache,
                    )
                },
                axis = {
                    // Price axis beside the plot area
                    floatingLabelLayer(
                        labelPosition,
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

/**
 * True only when the flag is set and the axis sits as a left overlay. floatingLabelLayer uses it
 * to hide the latest-price label in that case.
 */
internal fun isLeftOverlayLabel(enabled: Boolean, position: ChartAxisLabelPosition) =
    enabled && position == ChartAxisLabelPosition.LEFT_OVERLAY

/**
 * Shows a tappable label for the latest close when the last-price line is enabled, there is market
 * data and the chart has been measured. The change amount serves both as the label's percentage
 * and as the input for its colour.
 */
@Composable
private fun LatestPriceLabel(
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    marketColorMode: MarketColorMode,
    modifier: Modifier,
    onClick: () -> Unit
) {
    if (
        config.lastPriceLine.visible &&
        sharedState.markets.isNotEmpty() &&
        sharedState.chartSize != Size.Zero
    ) {
        val lastDealMarket = sharedState.markets.last()

        // A y at or above the top edge (y <= 0) is rejected, while a y exactly equal to the chart
        // height is still shown.
        val y = sharedState.priceToY(lastDealMarket)
        // Only show the label while the latest close lies within the chart's height.
        if (!(y <= 0f || y > sharedState.chartSize.height)) {
            DrawLstPriceLabel(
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

/**
 * Draws the non-interactive base of the plot in one Canvas. Expensive inputs are cached here so a
 * frame only issues draw calls: metrics per density, candle geometry per cache key and Fibonacci
 * text layouts per snapshot and config.
 */
@Composable
private fun PrimaryStaticLayer(
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    fibonacciDrawing: FibonacciDrawingSnapshot?,
    textMeasurer: TextMeasurer,
    textColor: Color,
    maDataProvider: (MAConfig) -> List<Double>,
    emaDataProvider: (MAConfig) -> List<Double>,
    bollDataProvider: (BOLLIndicatorConfig) -> List<BOLLData>,
    marketColorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
) {
    val density = LocalDensity.current
    // Keyed on the density scalar only, so the metrics are rebuilt when the screen density
    // changes.
    val drawMetrics = remember(density.density) {
        createDrawMetrics(density)
    }
    // The key is rebuilt on every composition, but buildDrawGeometry runs only when it differs
    // from the previous key.
    val cacheKey = buildCacheKey(sharedState, config.lineType, marketColorMode, upCandleStyle, drawMetrics)
    val drawGeometry = remember(cacheKey) { buildDrawGeometry(cacheKey) }
    // An empty map is used when there is no snapshot or labels are hidden. drawFibonacciLevels
    // then skips any level without a layout.
    val fibLabels = remember(fibonacciDrawing, config.fibonacciIndicatorConfig, textMeasurer) {
        if (fibonacciDrawing == null || !config.fibonacciIndicatorConfig.labelVisible) {
            emptyMap<FibonacciLevel, TextLayoutResult>()
        } else {
            // Each level gets its label, two spaces and its price formatted to two decimals,
            // coloured with that level's configured colour.
            fibonacciDrawing.levels.associateWith { level ->
                val levelPrice = fibonacciDrawing.range.priceAt(level)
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
    // clipToBounds stops lines and labels that extend past the plot from painting over the axis
    // column beside it.
    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        drawPrimaryCanvas(
            config, sharedState, textColor, drawGeometry, marketColorMode, drawMetrics,
            maDataProvider, emaDataProvider, bollDataProvider, fibonacciDrawing, fibLabels, textMeasurer, this
        )
    }
}

// Popup that lays out chan element info: a title, then label and value rows, optionally scrollable.
@Composable
private fun ChanElementInfoPopup(
    info: ChanElementInfo?,
    modifier: Modifier = Modifier
) {
    // A null info composes nothing, so callers can pass the builder result through unchecked.
    if (info == null) return
    val popupColors = MaterialTheme.colorScheme
    val popupText = popupColors.onSecondaryContainer
    val popupBackground = popupColors.secondaryContainer.copy(alpha = 0.54f)
    val labelWidth = 60
    val charWidth = 10
    // The width is estimated as 60 dp plus 10 dp per character of the longest value, or 10
    // characters when there are no rows. A longest value of 9 characters gives 150 dp, which is
    // used as the upper width bound above a 120 dp minimum.
    val popupWidth = labelWidth + charWidth * (info.rows.maxOfOrNull { (_, value) -> value.length } ?: 10)
    Box(
        modifier = modifier
            .padding(4.dp)
            .widthIn(min = 120.dp, max = popupWidth.dp)
            .background(
                color = popupBackground,
                shape = RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = if (info.scrollable) {
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            } else {
                Modifier
            },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            MobileCompatibleText(
                text = info.title,
                fontSize = 11.sp,
                color = popupText,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp
            )
            info.rows.forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "$label:",
                        fontSize = 11.sp,
                        color = popupText,
                        lineHeight = 12.sp
                    )
                    Spacer(Modifier.width(8.dp))
                    // The value takes the remaining row width through weight and is right-aligned,
                    // so values line up on the right edge while the labels stay on the left.
                    MobileCompatibleText(
                        text = value,
                        modifier = Modifier.weight(1f),
                        fontSize = 11.sp,
                        color = popupText,
                        textAlign = TextAlign.End,
                        lineHeight = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Draws one polyline per visible MA config across the visible index range. Bars before the first
 * full period are skipped, so a line starts at index period - 1 or later. One Path is reused and
 * reset after each config.
 */
private fun DrawScope.drawMaLines(
    chart: ChartSharedState,
    dataBuilder: (MAConfig) -> List<Double>,
    configs: List<MAConfig>
) {
    if (configs.isEmpty()) return

    val markets = chart.markets
    val range = chart.indexRange
    val priceMargin = range.priceMargin
    // A non-positive price span returns early, which also avoids dividing by zero in the
    // normalisation below.
    if (priceMargin <= 0.0) return

    val chartSize = chart.chartSize
    val zoom = chart.zoom
    val mainTopOffset = chart.offset
    // Pixel height of the full price span at the current vertical zoom. For example, height 400 at
    // zoom 1.0 gives 400.
    val yScale = chartSize.height * zoom.y

    val halfBarWidth = chart.lineSize.width / 2f
    val barWidth = chart.lineSize.width.toFloat()
    val barStepPx = chart.lineSize.totalExtent
    val gridStep = chart.gridStep
    val minPrice = range.minPrice

    val path = Path()

    for (config in configs) {
        if (!config.visible || config.period <= 0) continue

        val maPrices = dataBuilder(config)
        if (maPrices.isEmpty()) continue

        val baseX = mainTopOffset.x + halfBarWidth
        val lineWidth = dpToPx(this, config.lineWidth)
        var started = false

        // The last index of the range is exclusive.
        for (i in range.first until range.last) {
            // Skip bars before the first full MA period
            if (i >= markets.size || i < config.period - 1) continue
            // With a positive gridStep, only every gridStep-th bar becomes a vertex, for example
            // 0, 3, 6 for step 3. Zero or below keeps every bar.
            if (gridStep > 0 && i % gridStep != 0) continue

            // Candle centre: offset.x plus half a candle width plus i steps. For index 4, step 10,
            // offset -20 and width 8, this gives 24.
            val x = baseX + i * barStepPx

            // Bars entirely off either side are skipped. Later visible bars still join with
            // lineTo, so the line has no gap.
            if (x + barWidth < 0f || x > size.width) continue

            val price = maPrices[i]
            // Higher prices map closer to the top of the chart area
            val norm = (price - minPrice) / priceMargin
            // Example: minPrice 10, span 5, price 12.5 gives norm 0.5, so y = 400 * 0.5 + offset.y
            // = 200 + offset.y.
            val y = (yScale * (1 - norm)).toFloat() + mainTopOffset.y

            // The first visible point starts the subpath and every later point extends it.
            if (!started) {
                path.moveTo(x, y)
                started = true
            } else {
                path.lineTo(x, y)
            }
        }

        if (!path.isEmpty) {
            drawPath(
                path = path,
                color = config.color,
                style = Stroke(width = lineWidth)
            )
        }
        // Resetting keeps the next config from continuing this config's path.
        path.reset()
    }
}

/**
 * Same drawing as drawMaLines, used for the EMA lists. It differs only in the skip rule: instead
 * of waiting for a full period, it stops at the end of the value list, so a line can start at the
 * first visible bar.
 */
private fun DrawScope.drawMaLinesClamped(
    chart: ChartSharedState,
    dataBuilder: (MAConfig) -> List<Double>,
    configs: List<MAConfig>
) {
    if (configs.isEmpty()) return

    val markets = chart.markets
    val range = chart.indexRange
    val priceMargin = range.priceMargin
    if (priceMargin <= 0.0) return

    val chartSize = chart.chartSize
    val zoom = chart.zoom
    val mainTopOffset = chart.offset
    val yScale = chartSize.height * zoom.y

    val halfBarWidth = chart.lineSize.width / 2f
    val barWidth = chart.lineSize.width.toFloat()
    val barStepPx = chart.lineSize.totalExtent
    val gridStep = chart.gridStep
    val minPrice = range.minPrice

    val path = Path()

    for (config in configs) {
        if (!config.visible || config.period <= 0) continue

        val maPrices = dataBuilder(config)
        if (maPrices.isEmpty()) continue

        val baseX = mainTopOffset.x + halfBarWidth
        val lineWidth = dpToPx(this, config.lineWidth)
        var started = false

        for (i in range.first until range.last) {
            // Skip bars past the end of the MA data
            if (i >= markets.size || i >= maPrices.size) continue
            if (gridStep > 0 && i % gridStep != 0) continue

            val x = baseX + i * barStepPx

            if (x + barWidth < 0f || x > size.width) continue

            val price = maPrices[i]
            // Higher prices map closer to the top of the chart area
            val norm = (price - minPrice) / priceMargin
            val y = (yScale * (1 - norm)).toFloat() + mainTopOffset.y

            if (!started) {
                path.moveTo(x, y)
                started = true
            } else {
                path.lineTo(x, y)
            }
        }

        if (!path.isEmpty) {
            drawPath(
                path = path,
                color = config.color,
                style = Stroke(width = lineWidth)
            )
        }
        path.reset()
    }
}

/**
 * Draws the upper, middle and lower BOLL lines. The geometry is shared, and each band has its own
 * visibility, colour and width. Nothing is drawn for a non-positive period, no markets, no band
 * data or a non-positive price span.
 */
private fun DrawScope.drawBollBands(
    chart: ChartSharedState,
    bollDataBuilder: (BOLLIndicatorConfig) -> List<BOLLData>,
    config: BOLLIndicatorConfig,
) {
    if (config.period <= 0) return

    val markets = chart.markets
    val bars = bollDataBuilder(config)

    val range = chart.indexRange
    val priceMargin = range.priceMargin
    if (markets.isEmpty() || bars.isEmpty() || priceMargin <= 0.0) return

    val chartSize = chart.chartSize
    val zoom = chart.zoom
    val topOffset = chart.offset
    val yScale = chartSize.height * zoom.y

    val halfStep = chart.lineSize.width / 2f
    val barWidth = chart.lineSize.width.toFloat()
    val barStep = chart.lineSize.totalExtent
    val gridStep = chart.gridStep
    val minPrice = range.minPrice

    // The lambda picks which band value becomes the y coordinate. Each call builds and strokes its
    // own path.
    drawIndicatorLine(
        topOffset.x, halfStep, range, config, bars, markets, gridStep, barStep, barWidth, minPrice,
        priceMargin, yScale, topOffset.y, config.upperVisible, config.upperLineColor, config.upperLineWidth,
    ) { it.upper }
    drawIndicatorLine(
        topOffset.x, halfStep, range, config, bars, markets, gridStep, barStep, barWidth, minPrice,
        priceMargin, yScale, topOffset.y, config.middleVisible, config.middleLineColor, config.middleLineWidth,
    ) { it.middle }
    drawIndicatorLine(
        topOffset.x, halfStep, range, config, bars, markets, gridStep, barStep, barWidth, minPrice,
        priceMargin, yScale, topOffset.y, config.lowerVisible, config.lowerLineColor, config.lowerLineWidth,
    ) { it.lower }
}

// Price scale beside the chart: one label per evenly spaced price step, and a vertical
// drag that changes the Y zoom.
@Composable
private fun PriceBar(
    shared: ChartSharedState,
    interactive: Boolean,
    onYZoomChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val zoom = shared.zoom.y
    val indexRange = shared.indexRange
    val bottomMargin = indexRange.priceMargin
    val chartHeight = shared.chartSize.height
    // The label count is chosen by pickPeriod from the short-height flag and the values 12 and 5.
    val compactBar = pickPeriod(LocalShortHeight.current, 12, 5)
    // The visible price window is derived by computeVisiblePriceData and cached per shared-state
    // instance.
    val range by remember(shared) {
        derivedStateOf { computeVisiblePriceData(chartHeight, shared, indexRange, bottomMargin) }
    }

    // Each drag step that moves more than 2 px vertically nudges the Y zoom by 0.05: upward raises
    // it, downward lowers it. Smaller moves change nothing. Without interactive, no detector is
    // attached.
    val dragModifier = if (interactive) Modifier.pointerInput(Unit) {
        detectDragGestures { _, drag ->
            if (kotlin.math.abs(drag.y) > 2f) {
                val delta = if (drag.y < 0) 0.05f else -0.05f
                onYZoomChange(zoom + delta)
            }
        }
    } else Modifier

    Box(modifier = modifier.fillMaxSize().then(dragModifier)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            for (i in 0 until compactBar) {
                // Labels run evenly from the visible maximum down to the minimum. With max 110,
                // range 10 and 5 labels, they read 110, 107.5, 105, 102.5 and 100.
                val price: Double = range.visibleMaxPrice - (range.visiblePriceRange * i / (compactBar - 1))
                MobileCompatibleText(
                    text = price.formatPrice(2),
                    modifier = Modifier.padding(vertical = 1.dp),
                    color = Color(0xFF8B949E),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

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
    onMouseIntent: (ChartMouseAction) -> Unit
) {
    val nestings = sharedState.intervalNestings
    val markets = sharedState.markets
    val offset = sharedState.offset
    val baseLineSizeType = sharedState.lineSize
    val chartSize = sharedState.chartSize

    // Rebuild the interval rects whenever their inputs change
    val areaRects = remember(nestings, markets, offset, baseLineSizeType, chartSize) {
        // Interval rects span the full chart size. They are rebuilt only when the nestings, the
        // markets, the scroll offset, the candle size or the chart size change.
        ChartOverlayPainter.buildIntervalRects(
            sharedState, sharedState.chartSize.width.toFloat(), sharedState.chartSize.height.toFloat()
        )
    }

    // Write the computed area coordinates back through the intent callback
    LaunchedEffect(areaRects) {
        // The rects are sent to the mouse state so the pointer can hit-test interval areas.
        onMouseIntent(ChartMouseAction.ChangeIntervalNestingAreaCoordinates(areaRects))
    }

    // When the list becomes empty, all three coordinate lists are cleared. Otherwise hit areas
    // from the earlier data would keep catching the pointer, because drawing stops reporting them
    // once there are no nestings.
    LaunchedEffect(nestings.isEmpty()) {
        if (nestings.isEmpty()) {
            onMouseIntent(ChartMouseAction.ChangeIntervalNestingIconCoordinates(emptyList()))
            onMouseIntent(ChartMouseAction.ChangeIntervalNestingLabelCoordinates(emptyList()))
            onMouseIntent(ChartMouseAction.ChangeIntervalNestingAreaCoordinates(emptyList()))
        }
    }

    // Drawing also reports label and icon coordinates back through onMouseIntent as they are laid
    // out.
    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        drawIntervalsAndLabels(nestings, sharedState, textMeasurer, config, marketColorMode, upCandleStyle, onMouseIntent, this)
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
    // The tagged logger is created once per composition slot.
    val log = remember { LogHolder.LoggerFactory.withTag("primaryChart") }
    // Nothing is drawn when no coordinate is hovered or while data is loading.
    val hoveredCoordinate = mouseState.hoveredCoordinate ?: return
    if (sharedState.isLoading) return
    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        // Drawing errors are logged rather than thrown, so a failing highlight does not break the
        // frame.
        drawCoordinateSafely(hoveredCoordinate, sharedState, config, marketColorMode, upCandleStyle, log, this)
    }
}

/** Crosshair layer */
@Composable
private fun PrimaryCrosshairLayer(
    mouseState: ChartMouseState,
    config: PrimaryChartConfig
) {
    val mousePos = mouseState.position ?: return
    // A pointer at x 0 or to its left draws no crosshair.
    if (mousePos.x <= 0f) return
    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        drawCrosshairOverlay(config, mouseState, mousePos, this)
    }
}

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
    maDataProvider: (MAConfig) -> List<Double>,
    emaDataProvider: (MAConfig) -> List<Double>,
    bollDataProvider: (BOLLIndicatorConfig) -> List<BOLLData>,
    macdData: List<MacdData>,
    indicatorInfoStartLine: Int = 0,
) {
    val markets = sharedState.markets
    // Pairs the hovered candle index with the pointer, but only for x > 0, a measured chart and an
    // index inside the market list. Any other case gives null.
    val primaryHoverTarget = mouseState.position?.let { pos ->
        pos.takeIf { it.x > 0f && sharedState.chartSize != Size.Zero }
            ?.let { sharedState.xToIndex(it.x) }
            ?.takeIf { it in markets.indices }
            ?.let { it to pos }
    }
    // The index feeding the MA, EMA and BOLL rows goes through resolveIndex, while the candle
    // popup uses the unclamped target directly.
    val hoveredIndex = resolveIndex(markets.size, primaryHoverTarget?.first)
    // On short-height windows the candle popup is suppressed entirely. The indicator rows and the
    // element popup still show.
    primaryHoverTarget
        ?.takeUnless { AdaptiveWindowLocals.LocalShortHeight.current }
        ?.let { (index, pos) ->
            val market = markets[index]
            // The first candle has no predecessor, so StockInfoPopup compares its open with the
            // open itself.
            val prev = if (index > 0) markets[index - 1] else null
            StockInfoPopup(
                preCandle = prev,
                market = market,
                positionX = pos.x,
                leftPositionY = state.leftPositionY,
                canvasWidth = sharedState.chartSize.width,
                leftAxisInset = if (config.scaleVisible && axisLabelPosition == ChartAxisLabelPosition.LEFT_OVERLAY) sharedState.scaleWidth.dp else 0.dp,
                markColor = marketColorMode,
                securityType = sharedState.securityType,
                klineFreq = sharedState.klineFreq,
            )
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
            BOLLInfo(idx, bollDataProvider, config, line)
        }
    }
    // With no pointer, the result is null. A hovered divergence hidden by config, or a trade point
    // whose label is invisible, also yields null. Either way the popup composes nothing.
    mouseState.position?.let {
        val hoveredCoordinate = mouseState.hoveredCoordinate
        val divergencePoint = (hoveredCoordinate as? SegmentDivergenceCoordinate)?.point
        val divergenceHidden = divergencePoint != null && !isDivergenceVisible(divergencePoint, config)
        // Hover targets that are not trade points count as visible.
        val tradeVisible = (mouseState.hoveredCoordinate as? TradePointCoordinate)
            ?.let { isTradeLabelVisible(it, config) }
            ?: true
        if (!divergenceHidden && tradeVisible) {
            buildChanElementInfo(
                coordinate = mouseState.hoveredCoordinate,
                sharedState = sharedState,
                macdData = macdData,
            )
        } else {
            null
        }
    }.let {
        // The popup is called even with null info. It returns at once in that case.
        ChanElementInfoPopup(
            info = it,
            modifier = Modifier.align(Alignment.BottomEnd),
        )
    }
}

/**
 * Forwards the market count and index to clampIndex. PrimaryFloatingInfoLayer uses it for the
 * indicator-row index.
 */
fun resolveIndex(size: Int, index: Int?): Int? {
    return clampIndex(size, index)
}

// Builds the info panel content for whichever chart coordinate is under the pointer.
private fun buildChanElementInfo(
    coordinate: PrimaryChartCoordinate?,
    sharedState: ChartSharedState,
    macdData: List<MacdData>
): ChanElementInfo? {
    val markets = sharedState.markets
    // No hovered coordinate or no markets gives no info.
    if (coordinate == null || markets.isEmpty()) return null

    // A local function so buildDetailRows can receive it as a reference that maps indices to time
    // labels.
    fun marketTime(index: Int): String = markets.getTimeLabel(index)

    // Each branch looks the element up by the coordinate's index and returns null when the index
    // no longer exists, for example after the chan data was recomputed. Titles number elements
    // from 1. All three interval coordinate kinds share buildIntervalItem, and unknown coordinate
    // kinds give null.
    return when (coordinate) {
        is PenCoordinate -> {
            val pen = sharedState.chan.pens.getOrNull(coordinate.index) ?: return null
            val startPrice = pen.startPrice
            val endPrice = pen.endPrice
            // Endpoint prices are ordered so that high and low hold whichever end is larger or
            // smaller, whatever the pen's direction.
            val high = maxOf(startPrice, endPrice)
            val low = minOf(startPrice, endPrice)
            ChanElementInfo(
                title = "笔 #${coordinate.index + 1}",
                rows = listOf(
                    buildConfirmStatus(pen.confirmed),
                    buildCompletionStatus(pen.finished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = pen.startIndex,
                    endIndex = pen.endIndex,
                    high = high,
                    low = low
                )
            )
        }
        is TrendCoordinate -> {
            val trend = sharedState.chan.trends.getOrNull(coordinate.index) ?: return null
            ChanElementInfo(
                title = "走势 #${coordinate.index + 1}",
                rows = listOf(
                    "走势状态" to TrendRenderer.describeTrend(trend),
                    buildCompletionStatus(trend.finished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = trend.startIndex,
                    endIndex = trend.endIndex,
                    high = maxOf(trend.startPrice, trend.endPrice),
                    low = minOf(trend.startPrice, trend.endPrice)
                )
            )
        }
        is SegmentCoordinate -> {
            val segment = sharedState.chan.segments.getOrNull(coordinate.index) ?: return null
            val startPrice = segment.startPrice
            val endPrice = segment.endPrice
            val high = maxOf(startPrice, endPrice)
            val low = minOf(startPrice, endPrice)
            ChanElementInfo(
                title = "线段 #${coordinate.index + 1}",
                rows = listOf(
                    "成段状态" to if (segment.confirmed) "已确认" else "候选",
                    buildCompletionStatus(segment.finished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = segment.startIndex,
                    endIndex = segment.endIndex,
                    high = high,
                    low = low
                )
            )
        }
        is PenPivotCoordinate -> {
            // A child index selects a sub-pivot. selectChildItem falls back to the parent when the
            // child is missing, while the title still shows the child number.
            val pivot = sharedState.chan.penPivots.selectChildItem(coordinate.index, coordinate.childIndex) ?: return null
            ChanElementInfo(
                title = buildString {
                    append("笔中枢 #")
                    append(coordinate.index + 1)
                    coordinate.childIndex?.let { append(".").append(it + 1) }
                },
                rows = listOf(
                    buildCompletionStatus(pivot.finished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = pivot.startIndex,
                    endIndex = pivot.endIndex,
                    high = pivot.high,
                    low = pivot.low
                ) + buildList {
                    pivot.confirmedAtIndex?.let { add("确认时间" to markets.getTimeLabel(it)) }
                }
            )
        }
        is SegmentPivotCoordinate -> {
            val pivot = sharedState.chan.segmentPivots.selectChildItem(coordinate.index, coordinate.childIndex) ?: return null
            ChanElementInfo(
                title = buildString {
                    append("线段中枢 #")
                    append(coordinate.index + 1)
                    coordinate.childIndex?.let { append(".").append(it + 1) }
                },
                rows = listOf(
                    buildCompletionStatus(pivot.finished)
                ) + buildSummaryRows(
                    markets = markets,
                    macdData = macdData,
                    startIndex = pivot.startIndex,
                    endIndex = pivot.endIndex,
                    high = pivot.high,
                    low = pivot.low
                ) + buildList {
                    add(
                        "中枢范围" to when {
                            // A pivot that crosses a trend boundary is labelled as such even when
                            // it also has an owner start index. Only then is the owner index
                            // checked.
                            pivot.crossesTrendBoundary -> "跨走势"
                            pivot.ownerTrendStartIndex != null -> "走势内"
                            else -> "尚无正式走势归属"
                        }
                    )
                    pivot.ownerTrendStartIndex?.let { add("所属走势起点" to markets.getTimeLabel(it)) }
                    pivot.ownershipKnownAtIndex?.let { add("归属可知时间" to markets.getTimeLabel(it)) }
                    pivot.confirmedAtIndex?.let { add("确认时间" to markets.getTimeLabel(it)) }
                }
            )
        }
        is SegmentDivergenceCoordinate -> ChanElementInfo(
            title = CoordinateUtils.describeTypeAndDirection(coordinate.point),
            rows = buildDetailRows(
                coordinate.point,
                sharedState.klineFreq,
                ::marketTime
            ),
            scrollable = true
        )
        is TradePointCoordinate -> ChanElementInfo(
            title = coordinate.label,
            rows = buildList {
                // Rows appear in this order: finished flag, the rows from buildInfoRows, then
                // optional price, scope and level rows, and finally the pivot source and the
                // divergence types.
                add("结构完成标记" to if (coordinate.finished) "已完成" else "尚未锁定")
                addAll(buildInfoRows(
                    coordinate,
                    markets.getTimeLabel(coordinate.structuralIndex)
                ))
                coordinate.actionablePrice?.let {
                    add("判定价格" to formatNumber(it, 2))
                }
                coordinate.confirmationScope?.let {
                    add("确认范围" to it.title)
                }
                coordinate.confirmationLevelId?.let {
                    add("确认级别" to it)
                }
                add("参照标准" to "${coordinate.source.label}中枢")
                add("背驰类型" to formatDivergenceTypes(coordinate.divergenceTypes))
            },
        )
        is IntervalNestingLabelCoordinate -> sharedState.buildIntervalItem(markets, macdData, coordinate.index)
        is IntervalNestingIconCoordinate -> sharedState.buildIntervalItem(markets, macdData, coordinate.index)
        is RectCoordinate -> sharedState.buildIntervalItem(markets, macdData, coordinate.index)
        else -> null
    }
}

// Computes the label coordinates of all visible buy and sell points
fun calculateTradePointCoordinates(
    state: ChartSharedState,
    textMeasurer: TextMeasurer,
    config: PrimaryChartConfig,
    density: Density,
): List<TradePointCoordinate> {
    val markets = state.markets
    val priceRange = state.indexRange
    val priceSpan = priceRange.priceMargin
    // An empty list is returned for no markets, a non-positive price span or an unmeasured chart.
    // The mapping below needs all three.
    if (markets.isEmpty() || priceSpan <= 0.0 || state.chartSize == Size.Zero) {
        return emptyList()
    }
    val labels = mutableListOf<TradePointCoordinate>()
    val style = LabelStyle.textStyle
    // Pixel height of the price span at the current vertical zoom, used as priceHeight in the
    // label placement.
    val scaledHeight = state.chartSize.height * state.zoom.y
    val offsetX = state.offset.x
    val offsetY = state.offset.y
    val candleStep = state.lineSize.totalExtent
    val halfCandleWidth = state.lineSize.width / 2
    val minPrice = priceRange.minPrice
    val chartWidth = state.chartSize.width
    val chartHeight = state.chartSize.height
    // gapLarge becomes the horizontal label padding, gapSmall the vertical padding and also the
    // spacing between stacked labels, and 15 dp becomes the gap between a label and its candle.
    val gapLarge = with(density) { LabelStyle.gapLarge.toPx() }
    val gapSmall = with(density) { LabelStyle.gapSmall.toPx() }
    val labelMargin = with(density) { 15.dp.toPx() }
    val chan = state.chan

    // These calls run in a fixed order, so the list holds 1B, 2B, 3B, then 1S, 2S, 3S.
    fun addBuys(visible: Boolean, items: List<BuyPoint>, type: String) = collectTradePointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleStep, offsetX, halfCandleWidth, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        visible, items, type, true,
        { it.index }, { it.divergenceTypes }, { it.source }, { it.finished }, { it.actionablePrice },
        timeLabel = { it.actionableAtTime }, description = { it.confirmationLevelId },
        confirmationScope = { it.confirmationScope },
    )
    fun addSells(visible: Boolean, items: List<SellPoint>, type: String) = collectTradePointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleStep, offsetX, halfCandleWidth, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        visible, items, type, false,
        { it.index }, { it.divergenceTypes }, { it.source }, { it.finished }, { it.actionablePrice },
        timeLabel = { it.actionableAtTime }, description = { it.confirmationLevelId },
        confirmationScope = { it.confirmationScope },
    )
    // Each call keeps its own stacking map, so 1B and 2B labels on the same candle are not stacked
    // against each other, and neither are buy and sell labels.
    addBuys(config.buy1PointVisible, chan.buyPoints1, "1B")
    addBuys(config.buy2PointVisible, chan.buyPoints2, "2B")
    addBuys(config.buy3PointVisible, chan.buyPoints3, "3B")
    addSells(config.sell1PointVisible, chan.sellPoints1, "1S")
    addSells(config.sell2PointVisible, chan.sellPoints2, "2S")
    addSells(config.sell3PointVisible, chan.sellPoints3, "3S")
    return labels
}

/**
 * An empty list gives a fixed placeholder. Otherwise the type names are joined with a separator.
 */
private fun formatDivergenceTypes(types: List<DivergenceType>): String =
    if (types.isEmpty()) "未记录" else types.joinToString("、") { divergenceTypeName(it) }

/**
 * As an expression over an enum, this when must stay exhaustive, so a new DivergenceType does not
 * compile until it gets a name here.
 */
private fun divergenceTypeName(type: DivergenceType): String = when (type) {
    DivergenceType.MASA -> "均线面积"
    DivergenceType.ATS -> "趋势力度"
    DivergenceType.CGF -> "中枢引力"
    DivergenceType.MACD -> "MACD面积"
}

/**
 * Crosshair label on the price axis: the price and its signed change against referencePrice, drawn
 * at the pointer height.
 */
@Composable
private fun CrosshairPriceBarLabel(price: Double, referencePrice: Double, yPosition: Float) {
    val density = LocalDensity.current
    // The box is placed 5 dp from the axis edge and 14 dp above the pointer y, converted through
    // the density.
    Box(
        modifier = Modifier
            .offset(5.dp, with(density) { (yPosition - 14.dp.toPx()).toDp() })
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(3.dp))
            .padding(4.dp, 1.dp)
    ) {
        MobileCompatibleText(
            text = formatCrosshairPriceLabel(price, referencePrice),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
        )
    }
}

// Close of the previous candle; for the first candle it is derived from its change percentage
fun referencePriceAt(markets: List<MarketData>, index: Int): Double {
    // Empty markets give 0, which formatCrosshairPriceLabel treats as having no reference.
    if (markets.isEmpty()) {
        return 0.0
    }
    // Out-of-range indices are clamped, so a pointer past the last candle uses the last candle's
    // reference.
    val clampedIndex = index.coerceIn(0, markets.lastIndex)
    if (clampedIndex > 0) {
        return markets[clampedIndex - 1].close
    }
    val first = markets.first()
    // The change amount is read as a percentage. A first close of 11 with changeAmount 10 gives
    // ratio 1.1 and a reference of 10. A non-positive close, or a change of -100 or lower, gives
    // 0.
    val changeRatio = 1.0 + first.changeAmount / 100.0
    return if (first.close > 0.0 && changeRatio > 0.0) first.close / changeRatio else 0.0
}

// Price on the first line, signed change percentage against the reference price on the second
fun formatCrosshairPriceLabel(price: Double, referencePrice: Double): String {
    // Without a positive reference the change is shown as 0. Example: price 10.5 against 10 gives
    // 5 percent.
    val changePercent = if (referencePrice > 0.0) (price - referencePrice) * 100.0 / referencePrice else 0.0
    val percentText = changePercent.formatNumber(2)
    // Only a positive change gets a leading plus. Zero and negative values keep the formatter's
    // own text.
    val signedPercent = if (changePercent > 0.0) "+$percentText" else percentText
    return price.formatNumber(2) + "\n" + signedPercent + "%"
}

// Dashed horizontal line at the close of the latest candle
private fun DrawScope.drawLastPriceLine(
    state: ChartSharedState,
    config: LastPriceLineConfig,
    colorMode: MarketColorMode,
) {
    // Nothing is drawn without markets. The line spans the full canvas width at the y of the last
    // close.
    if (state.markets.isEmpty()) return
    val last = state.markets.last()
    // The colour follows the sign of the last candle's change amount, and the dash pattern is 5 px
    // drawn, 5 px gap.
    val y = state.priceToY(last)
    val color = colorMode.getColor(last.changeAmount)
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = config.lineWidth.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f)),
    )
}

/**
 * Small toggle box beside the Fibonacci levels. A click switches the source between pens and
 * segments through onElementTypeChange, and the box shows the current type's label.
 */
@Composable
private fun BoxScope.FibonacciElementTypeLink(
    sharedState: ChartSharedState,
    range: FibonacciRange,
    levels: List<FibonacciLevel>,
    elementType: FibonacciElementType,
    onElementTypeChange: (LineType2) -> Unit
) {
    val density = LocalDensity.current
    val chartSize = sharedState.chartSize
    if (chartSize == Size.Zero || sharedState.markets.isEmpty()) return
    // The box starts 2 dp right of the last candle's right edge. If that point is off the chart,
    // no box is shown.
    val startX = sharedState.toPixelX(with(density) { 2.dp.toPx() })
    if (startX < 0f || startX >= chartSize.width) return
    // Only levels whose y lies inside the chart count. Without any, the box is omitted.
    val ys = levels
        .map { level -> sharedState.valueToY(range.priceAt(level)) }
        .filter { y -> y >= 0f && y <= chartSize.height }
    if (ys.isEmpty()) return

    val margin = with(density) { 2.dp.toPx() }
    val gap = with(density) { 6.dp.toPx() }
    val height = with(density) { 26.dp.toPx() }
    val width = with(density) { 48.dp.toPx() }
    // The box is kept inside the chart horizontally. For a chart narrower than the box, x becomes
    // 0.
    val x = startX.coerceIn(0f, (chartSize.width - width).coerceAtLeast(0f))
    // minOrNull cannot be null because ys was checked non-empty. The box sits one gap above the
    // topmost visible level. Example at density 3: top level y 100, height 78 px, gap 18 px gives
    // 4, raised to the 6 px margin.
    val y = (ys.minOrNull()!! - height - gap).coerceIn(margin, (chartSize.height - height).coerceAtLeast(margin))
    // The click sends the other type, so PEN asks for SEGMENT and SEGMENT asks for PEN.
    val nextType = when (elementType) {
        FibonacciElementType.PEN -> LineType2.SEGMENT
        FibonacciElementType.SEGMENT -> LineType2.PEN
    }

    Box(
        modifier = Modifier
            .offset(x = with(density) { x.toDp() }, y = with(density) { y.toDp() })
            .size(width = 48.dp, height = 26.dp)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.88f), RoundedCornerShape(3.dp))
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.48f),
                shape = RoundedCornerShape(3.dp)
            )
            .clickable { onElementTypeChange(nextType) }
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label relies on LineType2 having a constant with the same name as the element type.
        // valueOf throws IllegalArgumentException otherwise.
        MobileCompatibleText(
            LineType2.valueOf(elementType.name).label,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Pixel x of the last market entry, shifted by offsetPx.
private fun ChartSharedState.toPixelX(offsetPx: Float): Float =
    markets.lastIndex * lineSize.totalExtent + offset.x + lineSize.width + offsetPx

/**
 * Draws one horizontal line per Fibonacci level to the right of the last candle, with optional
 * price labels. The 0 and 100 levels start at their anchor candles instead of the common start, so
 * they reach back to the candles that define the range.
 */
private fun DrawScope.drawFibonacciLevels(
        chartState: ChartSharedState,
        snapshot: FibonacciDrawingSnapshot,
        config: FibonacciIndicatorConfig,
        textLayouts: Map<FibonacciLevel, TextLayoutResult>,
) {
    val visibleMarkets = chartState.markets
    val visibleIndexRange = chartState.indexRange
    if (visibleMarkets.isEmpty() || visibleIndexRange.priceMargin <= 0.0) return
    // The common start is 2 dp right of the last candle's right edge.
    val indicatorStartX = chartState.toPixelX(2.dp.toPx())
    val indicatorEndX = run {
        // The configured length is at least 1 dp. For example, 80 dp at density 2 reaches 160 px
        // past the start.
        val configuredLength = config.lineLengthDp.coerceAtLeast(1)
        indicatorStartX + configuredLength.dp.toPx()
    }
    // When the whole span lies off the canvas, nothing is drawn.
    if (indicatorEndX <= 0f || indicatorStartX >= size.width) return
    // Both ends are clamped to the canvas. If clamping leaves no width, nothing is drawn.
    val zeroAnchorX = indicatorStartX.coerceAtLeast(0f)
    val oneHundredAnchorX = indicatorEndX.coerceAtMost(size.width)
    if (oneHundredAnchorX <= zeroAnchorX) return
    val strokeWidth = dpToPx(this, config.lineWidth)
    val labelGap = 4.dp.toPx()
    val labelInset = 2.dp.toPx()
    snapshot.levels.forEach { level ->
        val y = chartState.valueToY(snapshot.range.priceAt(level))
        if (y < 0f || y > size.height) return@forEach
        val color = config.colorOf(level)
        // The 0 and 100 levels start at the centre of their anchor candle through toPixelY. Every
        // start is then clamped to the canvas.
        val startX = when (level) {
            FibonacciLevel.ZERO -> chartState.toPixelY(snapshot.zeroAnchorIndex)
            FibonacciLevel.ONE_HUNDRED -> chartState.toPixelY(snapshot.oneHundredAnchorIndex)
            else -> indicatorStartX
        }.coerceIn(0f, size.width)
        // A level whose start lies at or right of the clamped end is skipped, so no line is drawn
        // backwards.
        if (oneHundredAnchorX <= startX) return@forEach
        drawLine(
                color = color,
                start = Offset(startX, y),
                end = Offset(oneHundredAnchorX, y),
                strokeWidth = strokeWidth
        )
        if (!config.labelVisible) return@forEach
        val layout = textLayouts[level] ?: return@forEach
        // The label goes 4 dp right of the line end, moved left if needed to stay 2 dp inside the
        // right edge, but never left of the 2 dp inset.
        val labelLeft = (oneHundredAnchorX + labelGap)
                .coerceAtMost((size.width - layout.size.width - labelInset).coerceAtLeast(labelInset))
        // The label is centred on its line, then clamped to keep its whole height on the canvas.
        val labelTop = (y - layout.size.height / 2f).coerceIn(
                0f,
                (size.height - layout.size.height).coerceAtLeast(0f)
        )
        drawText(
                layout = layout,
                topLeft = Offset(labelLeft, labelTop)
        )
    }
}

private fun ChartSharedState.toPixelY(index: Int): Float {
    // Maps a candle index to the horizontal centre of that candle, e.g. index 3, step 10,
    // offset.x 5, width 8 gives 30 + 5 + 4 = 39.
    return index.toFloat() * lineSize.totalExtent + offset.x + lineSize.width / 2f
}

@Composable

private fun BoxScope.MovingAveragesInfo(
    currentIndex: Int,
    maDataProvider: (MAConfig) -> List<Double>,
    config: PrimaryChartConfig,
    lineIndex: Int
) {
    MobileCompatibleText(
        text = buildAnnotatedString {
            withStyle(style = SpanStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )) {
                append("MA")
            }
            config.maConfigList.forEach { maConfig ->
                if (maConfig.visible) {
                    val values = maDataProvider(maConfig)
                    if (currentIndex < values.size) {
                        withStyle(style = SpanStyle(
                            color = maConfig.color,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize
                        )) {
                            append("  MA${maConfig.period}:${values[currentIndex].formatPrice(2)}")
                        }
                    }
                }
            }
        },
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = 48.dp, top = (2 + lineIndex * 16).dp)
    )
}

/**
 * EMA counterpart of MovingAveragesInfo, with the same layout, colour and length rules, applied to
 * emaConfigList.
 */
@Composable

private fun BoxScope.ExponentialMovingAveragesInfo(
    currentIndex: Int,
    emaDataProvider: (MAConfig) -> List<Double>,
    config: PrimaryChartConfig,
    lineIndex: Int
) {
    MobileCompatibleText(
        text = buildAnnotatedString {
            withStyle(style = SpanStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )) {
                append("EMA")
            }
            config.emaConfigList.forEach { emaConfig ->
                if (emaConfig.visible) {
                    val values = emaDataProvider(emaConfig)
                    if (currentIndex < values.size) {
                        withStyle(style = SpanStyle(
                            color = emaConfig.color,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize
                        )) {
                            append("  EMA${emaConfig.period}:${values[currentIndex].formatPrice(2)}")
                        }
                    }
                }
            }
        },
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = 48.dp, top = (2 + lineIndex * 16).dp)
    )
}

/**
 * 显示BOLL指标信息
 */
@Composable
private fun BoxScope.BOLLInfo(
    currentIndex: Int,
    bollDataProvider: (BOLLIndicatorConfig) -> List<BOLLData>,
    config: PrimaryChartConfig,
    lineIndex: Int  // 行索引：0, 1, 2...
) {
    // 如果BOLL未显示，不显示信息
    if (!config.bollVisible) return

    // 获取BOLL配置和数据
    val bollConfig = config.bollIndicatorConfig
    val bollDataList = bollDataProvider(bollConfig)

    // 检查当前索引的有效性
    if (currentIndex < bollConfig.period - 1 || currentIndex >= bollDataList.size) return

    // 获取当前BOLL数据
    val currentData = bollDataList[currentIndex]

    // 格式化BOLL信息
    // 根据行索引动态调整垂直位置
    // 每行间距为16dp，从顶部向下排列
    val verticalOffset = 2 + (lineIndex * 16)

    val modifier = Modifier
        .align(Alignment.TopStart)
        .padding(start = 48.dp, top = verticalOffset.dp)

    // The BOLL heading is always written. Each band value follows only when that band is visible,
    // so hiding all three bands leaves the heading alone.
    val annotatedString = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )
        ) {
            append("BOLL")
        }

        if (bollConfig.upperVisible)
            withStyle(
                SpanStyle(
                    color = bollConfig.upperLineColor,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize
                )
            ) {
                append("  UP:${currentData.upper.formatNumber(2)}")
            }

        if (bollConfig.middleVisible)
            withStyle(
                SpanStyle(
                    color = bollConfig.middleLineColor,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize
                )
            ) {
                append("  MID:${currentData.middle.formatNumber(2)}")
            }

        if (bollConfig.lowerVisible)
            withStyle(
                SpanStyle(
                    color = bollConfig.lowerLineColor,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize
                )
            ) {
                append("  LOW:${currentData.lower.formatNumber(2)}")
            }
    }

    MobileCompatibleText(
        text = annotatedString,
        modifier = modifier
    )
}

/**
 * 绘制末尾价格标签
 */
@Composable
private fun DrawLstPriceLabel(
    price: Double,
    pctChange: Double,
    yPosition: Float,
    background: Color = Color(0xFFFFD700).copy(alpha = .9f),
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val density = LocalDensity.current
    with(density) {
        // 价格标签
        val height = 14.dp
        // The label box is placed 14 dp above the price y. Taps go through detectTapGestures to
        // onClick.
        Box(
            modifier = modifier
                .offset(y = (yPosition - height.toPx()).toDp())
                .background(
                    background,
                    shape = RoundedCornerShape(3.dp)
                )
                .padding(horizontal = 4.dp, vertical = 1.dp)
                .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) },
            contentAlignment = Alignment.TopStart
        ) {
            MobileCompatibleText(
                text = formatPriceLabel(price, pctChange),
                color = Color.White,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 12.sp
            )
        }
    }
}

/**
 * Returns the price and the signed percentage on two lines. Only a positive change gets a plus
 * sign.
 */
fun formatPriceLabel(
    price: Double, pctChange: Double,
) = "${price.formatNumber(2)}\n${
    pctChange.formatNumber(2).let {
        if (pctChange > 0) "+$it" else it
    }
}%"

// Popup listing a candle's time, prices, change and volume; outside the expanded
// width class the detail rows are folded and toggled by a click.
@Composable
private fun StockInfoPopup(
    preCandle: MarketData?,
    market: MarketData,
    positionX: Float,
    leftPositionY: Float,
    canvasWidth: Float,
    leftAxisInset: Dp,
    markColor: MarketColorMode,
    securityType: SecurityType,
    klineFreq: KlineFreq,
) {
    val windowProfile = LocalWindowProfile.current
    val compactMode = windowProfile.widthClass != WidthClass.Expanded
    // Keyed on the candle time, so moving to another candle starts collapsed again.
    val expandedState = remember(market.time) { mutableStateOf(false) }
    val expanded by expandedState
    val showDetails = !compactMode || expanded

    val density = LocalDensity.current
    val backgroundColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)
    val textColor = MaterialTheme.colorScheme.onSecondaryContainer
    // Close is coloured against open. Open is coloured against the previous close, or against
    // itself for the first candle. High and low are coloured against open.
    val priceColor = markColor.getColor(market.open, market.close)
    val preCloseColor = markColor.getColor(preCandle?.close ?: market.open, market.open)
    val highColor = markColor.getColor(market.open, market.high)
    val lowColor = markColor.getColor(market.open, market.low)
    val chineseWeekday = remember(market.time) {
        chineseWeekdayOf(market.time)
    }
    val changeColor = markColor.getColor(market.change)

    // Compact windows use narrower boxes, and times longer than 10 characters get 16 dp or 20 dp
    // more width.
    val labelWidth = when {
        compactMode && market.time.length > 10 -> 140.dp
        compactMode -> 124.dp
        market.time.length > 10 -> 150.dp
        else -> 130.dp
    }
    val gap = 4.dp

    val positionDp = with(density) { positionX.toDp() }
    // The corner slot ends at the canvas edge less the label width. leftLabelX moves it 4 dp
    // further left. Example: canvas 400 dp with a 124 dp label gives 276 dp and 272 dp.
    val rightLabelX = with(density) { canvasWidth.toDp() } - labelWidth + 0.dp
    val leftLabelX = rightLabelX - gap + 0.dp
    val rightSelXLabelX = gap + leftAxisInset + 0.dp

    // The popup sits in the top corner slot unless the touch lies under it; then it moves beside the left axis.
    val useCornerSlot = if (positionDp >= leftLabelX && positionDp <= leftLabelX + labelWidth) {
        false
    } else if (positionDp >= rightSelXLabelX && positionDp <= rightSelXLabelX + labelWidth) {
        true
    } else {
        true
    }
    // The corner slot keeps a fixed y of 5 dp. The other slot, beside the left axis inset, uses
    // state.leftPositionY as its y.
    val labelX = if (useCornerSlot) leftLabelX else rightSelXLabelX
    val labelY = if (useCornerSlot) Dp(5f) else Dp(leftPositionY + 0f)

    // In compact mode a click on the box toggles the detail rows. Otherwise clicks are not
    // handled.
    Box(
        modifier = Modifier
            .offset(x = labelX, y = labelY)
            .width(labelWidth)
            .background(backgroundColor)
            .clickable(enabled = compactMode) { expandedState.value = !expandedState.value }
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The negative spacing pulls the rows 6 dp closer than their own line heights.
        Column(
            verticalArrangement = Arrangement.spacedBy((-6).dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = market.time, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                MobileCompatibleText(text = chineseWeekday, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "开盘价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.open.formatNumber(2),
                    color = preCloseColor,
                    fontSize = 11.sp
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(0.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "收盘价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.close.formatNumber(2),
                    color = priceColor,
                    fontSize = 11.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "最高价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.high.formatNumber(2),
                    color = highColor,
                    fontSize = 11.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                MobileCompatibleText(text = "最低价:", color = textColor, fontSize = 11.sp)
                MobileCompatibleText(
                    text = market.low.formatNumber(2),
                    color = lowColor,
                    fontSize = 11.sp
                )
            }
            // Change, change percentage, volume and amount rows show on expanded width classes, or
            // after the compact box has been expanded.
            if (showDetails) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "涨跌额:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    MobileCompatibleText(
                        text = market.change.formatNumber(2),
                        color = changeColor,
                        fontSize = 11.sp
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "涨跌幅:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    MobileCompatibleText(
                        text = market.changeAmount.formatNumber(2) + "%",
                        color = changeColor,
                        fontSize = 11.sp
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "成交量:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    MobileCompatibleText(
                        text = market.formatVolume(klineFreq),
                        color = textColor,
                        fontSize = 11.sp
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "成交额:",
                        color = textColor,
                        fontSize = 11.sp
                    )
                    MobileCompatibleText(
                        text = market.formatAmount(klineFreq),
                        color = textColor,
                        fontSize = 11.sp
                    )
                }
            }
            // Only compact mode shows the hint, and its text switches with the expanded state.
            if (compactMode) {
                MobileCompatibleText(
                    text = if (expanded) "点击收起详情" else "点击查看详情",
                    modifier = Modifier.fillMaxWidth(),
                    color = textColor.copy(alpha = 0.72f),
                    fontSize = 10.sp,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}

// Falls back to the index itself when the candle or its time is missing.
private fun List<MarketData>.getTimeLabel(index: Int): String =
    getOrNull(index)?.time ?: index.toString()

private fun buildCompletionStatus(completed: Boolean): Pair<String, String> =
    "完成状态" to if (completed) "已完成" else "未完成"

private fun buildConfirmStatus(confirmed: Boolean): Pair<String, String> =
    "成笔状态" to if (confirmed) "已确认" else "候选"

/**
 * Builds the shared summary rows for pens, trends, segments, pivots and intervals: time span, bar
 * count, the given high and low, their difference, total volume and the MACD areas over the range.
 */
private fun buildSummaryRows(
    markets: List<MarketData>,
    macdData: List<MacdData>,
    startIndex: Int,
    endIndex: Int,
    high: Double,
    low: Double
): List<Pair<String, String>> {
    val marketData = markets
    val zg = high
    val zd = low
    // The indices are ordered and clamped, so start 5 and end 2 become 2 to 5 with a count of 4.
    // With no markets, end becomes -1, and the count is held at 0.
    val start = minOf(startIndex, endIndex).coerceAtLeast(0)
    val end = maxOf(startIndex, endIndex).coerceAtMost(marketData.lastIndex)
    // Statistics cover the same clamped range that the rows report.
    val stats = RangeTradingStatisticsUtil.calculateRangeStatistics(marketData, macdData, start, end)
    // High and low come from the caller, for example the endpoint prices for pens, not from the
    // candles in the range.
    return listOf(
        "开始时间" to marketData.getTimeLabel(start),
        "结束时间" to marketData.getTimeLabel(end),
        "K线数量" to (end - start + 1).coerceAtLeast(0).toString(),
        "高点(ZG)" to zg.formatNumber(2),
        "低点(ZD)" to zd.formatNumber(2),
        "波动幅度" to (zg - zd).formatNumber(2),
        "总成交量" to stats.totalVolume.formatLargeNumber(2),
        "MACD面积（上）" to stats.macdRedArea.formatNumber(2),
        "MACD面积（下）" to stats.macdGreenArea.formatNumber(2)
    )
}

/**
 * Without a child index, or when the child index is out of range, the parent pivot is returned. A
 * missing parent gives null.
 */
private fun List<Pivot>.selectChildItem(parentIndex: Int, childIndex: Int?): Pivot? {
    val parent = getOrNull(parentIndex) ?: return null
    return childIndex?.let { parent.children.getOrNull(it) } ?: parent
}

private fun ChartSharedState.buildIntervalItem(
    marketData: List<MarketData>,
    macdData: List<MacdData>,
    index: Int
): ChanElementInfo? {
    // An interval missing from the list, or one with an unset start or end, gives no info.
    val interval = intervalNestings.getOrNull(index) ?: return null
    val start = interval.startIndex ?: return null
    val end = interval.endIndex ?: return null
    // The indices are ordered and clamped to the markets as in buildSummaryRows. If both lie past
    // the last candle, start ends up above end and the result is null.
    val startIndex = minOf(start, end).coerceAtLeast(0)
    val endIndex = maxOf(start, end).coerceAtMost(marketData.lastIndex)
    if (startIndex > endIndex) return null
    // Unlike pens, the interval's high and low are scanned from the candles, as the highest high
    // and lowest low. For candles with highs 12 and 15 and lows 9 and 11, this gives 15 and 9.
    var zg = -Double.MAX_VALUE
    var zd = Double.MAX_VALUE
    for (position in startIndex..endIndex) {
        val item = marketData[position]
        zg = maxOf(zg, item.high)
        zd = minOf(zd, item.low)
    }
    return ChanElementInfo(
        "区间 #${index + 1}",
        buildSummaryRows(marketData, macdData, startIndex, endIndex, zg, zd)
    )
}

/**
 * Measures and places one label per visible trade point in items and appends it to list. Buy
 * labels (showLowPrice) hang below the candle low and sell labels sit above the high. Labels on
 * the same candle stack away from it within this call, and every label is clamped inside the
 * chart.
 */
private fun <T> collectTradePointLabels(
    config: PrimaryChartConfig,
    visibleRange: IndexRange,
    marketData: List<MarketData>,
    measurer: TextMeasurer,
    style: TextStyle,
    labelPaddingXPx: Float,
    labelPaddingYPx: Float,
    minPrice: Double,
    priceRange: Double,
    xStep: Float,
    scrollOffsetX: Float,
    leftPadding: Float,
    priceHeight: Float,
    topPadding: Float,
    chartWidth: Float,
    chartHeight: Float,
    labelGapPx: Float,
    list: MutableList<TradePointCoordinate>,
    visible: Boolean,
    items: List<T>,
    typePrefix: String,
    showLowPrice: Boolean,
    indexOf: (T) -> Int,
    kinds: (T) -> List<DivergenceType>,
    chartKind: (T) -> ChartElementKind,
    confirmed: (T) -> Boolean,
    priceDiff: (T) -> Double? = { null },
    count: (T) -> Int = indexOf,
    timeLabel: (T) -> String? = { null },
    description: (T) -> String? = { null },
    confirmationScope: (T) -> DivergenceConfirmationScope? = { null }
) {
    if (!visible || items.isEmpty()) return
    // Number of labels already placed on each candle, used to stack them.
    val stackHeights = mutableMapOf<Int, Int>()
    items.forEach { item ->
        val itemKind = chartKind(item)
        // Points are also filtered per type prefix and source kind by the config.
        if (!config.isTradePointVisible(typePrefix, itemKind)) return@forEach
        val index = indexOf(item)
        // Points outside the visible index range (end exclusive) or outside the market list get no
        // label.
        if (index < visibleRange.first || index >= visibleRange.last || index < 0 || index >= marketData.size) return@forEach
        // The nth label on a candle is pushed n * (labelH + labelPaddingYPx) further away. With
        // labelH 20 and padding 4, the second label moves 24 px.
        val stackIndex = stackHeights[index] ?: 0
        stackHeights[index] = stackIndex + 1
        // The label text is the source kind's label followed by the type prefix, for example the
        // kind label then 1B.
        val label = "${itemKind.label}：$typePrefix"
        val layout = measurer.measure(label, style)
        val labelW = layout.size.width + labelPaddingXPx * 2
        val labelH = layout.size.height + labelPaddingYPx * 2
        val stackOffset = stackIndex * (labelH + labelPaddingYPx)
        val candle = marketData[index]
        val price = priceDiff(item)
        // Buys are placed against the candle low and sells against the high, both normalised over
        // the visible price span.
        val ratio = ((if (showLowPrice) candle.low else candle.high) - minPrice) / priceRange
        // leftPadding receives half a candle width, so baseX is the candle centre.
        val baseX = index * xStep + scrollOffsetX + leftPadding
        val baseY = (priceHeight * (1 - ratio)).toFloat() + topPadding
        // The label is centred on the candle, then kept between the left edge and the chart width
        // less the label width.
        val labelX = (baseX - labelW / 2).coerceIn(0f, (chartWidth - labelW).coerceAtLeast(0f))
        val labelBottom = (chartHeight - labelH).coerceAtLeast(0f)
        // Vertical placement is clamped so the label never leaves the chart top or bottom, even
        // when that breaks the stacking order.
        val anchor = if (showLowPrice) {
            Offset(labelX, (baseY + labelGapPx + stackOffset).coerceIn(0f, labelBottom))
        } else {
            Offset(labelX, (baseY - labelH - labelGapPx - stackOffset).coerceIn(0f, labelBottom))
        }
        // count defaults to indexOf, so unless a caller overrides it, that field carries the
        // candle index.
        list.add(TradePointCoordinate(
            Rect(anchor.x, anchor.y, anchor.x + labelW, anchor.y + labelH),
            label,
            index,
            kinds(item),
            itemKind,
            confirmed(item),
            count(item),
            candle.time,
            timeLabel(item),
            price,
            description(item),
            confirmationScope(item)
        ))
    }
}

/**
 * Strokes one BOLL band as a polyline. Callers pass the grid step as labelInterval, the candle
 * pitch as indicatorWidth and the candle width as rightPadding. The mapping is the same as in
 * drawMaLines.
 */
private fun DrawScope.drawIndicatorLine(
    offsetX: Float,
    paddingX: Float,
    visibleRange: IndexRange,
    config: BOLLIndicatorConfig,
    indicatorData: List<BOLLData>,
    marketData: List<MarketData>,
    labelInterval: Int,
    indicatorWidth: Float,
    rightPadding: Float,
    minVal: Double,
    range: Double,
    chartHeight: Float,
    topPadding: Float,
    visible: Boolean,
    color: Color,
    strokeWidthDp: Float,
    selector: (BOLLData) -> Double
) {
    if (!visible) return
    val path = Path()
    val stroke = dpToPx(this, strokeWidthDp)
    var moved = false
    val baseX = offsetX + paddingX
    // The line starts at the later of the visible start and the first full period, so no value
    // before period - 1 is drawn.
    val start = maxOf(visibleRange.first, config.period - 1)
    // The end is exclusive and bounded by the data length, so a shorter band list ends the line
    // early.
    val end = minOf(visibleRange.last, indicatorData.size)
    for (index in start until end) {
        if (index >= marketData.size) continue
        // A positive interval keeps only multiples of it, matching the thinning of the MA lines.
        if (labelInterval > 0 && index % labelInterval != 0) continue
        val x = index * indicatorWidth + baseX
        if (x + rightPadding < 0f || x > size.width) continue
        val value = selector(indicatorData[index])
        // Example: value 12.5, min 10, range 5 and height 400 give y = 200 plus topPadding.
        val y = (chartHeight * (1 - (value - minVal) / range)).toFloat() + topPadding
        if (!moved) {
            path.moveTo(x, y)
            moved = true
        } else {
            path.lineTo(x, y)
        }
    }
    if (!path.isEmpty) {
        drawPath(path, color, style = Stroke(width = stroke))
    }
}

// Chart area of the primary chart: a column whose weighted box stacks the candles,
// overlays, drawings and labels, with gesture handling on the box.
@Composable
private fun PrimaryChartContent(
    touchMode: Boolean,
    iconHitPadding: Float,
    mouseStateRef: State<ChartMouseState>,
    drawingRecordsRef: State<List<LocalDrawingRecord>>,
    drawingState: DrawingState?,
    sharedStateRef: State<ChartSharedState>,
    onDrawingActivateRef: State<(Offset) -> Unit>,
    onDrawingUpdateRef: State<(ChartDrawing, ChartDrawing) -> Unit>,
    drawingAccount: String?,
    drawingScopeState: DrawingScopeState?,
    onDrawingDelete: (ChartDrawing) -> Unit,
    onDrawingConflict: (String, Boolean) -> Unit,
    onMouseIntent: (ChartMouseAction) -> Unit,
    listener: State<ChartInteractionListener>,
    selectedDivergence: MutableState<Pair<SegmentKind, Int>?>,
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    fibonacci: FibonacciDrawingSnapshot?,
    textMeasurer: TextMeasurer,
    textColor: Color,
    maValuesOf: (MAConfig) -> List<Double>,
    emaValuesOf: (MAConfig) -> List<Double>,
    bollValuesOf: (BOLLIndicatorConfig) -> List<BOLLData>,
    colorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    selectedDivergencePoint: SegmentDivergencePoint?,
    onFibonacciElementTypeChange: (LineType2) -> Unit,
    divergenceCoordinates: List<SegmentDivergenceCoordinate>,
    tradePoint: TradePointSnapshot?,
    evidenceFocus: Int,
    drawingRecords: List<LocalDrawingRecord>,
    mouseState: ChartMouseState,
    state: PrimaryChartState,
    axisLabelPosition: ChartAxisLabelPosition,
    macdData: List<MacdData>,
) {
    // These states live across recompositions and are handed only to the desktop drag handler.
    // They hold the press, drag and multi-touch status between its events.
    val isDragActive = remember { mutableStateOf(false) }
    val isPressed = remember { mutableStateOf(false) }
    val pressOffset = remember { mutableStateOf<Offset?>(null) }
    val isMultiTouch = remember { mutableStateOf(false) }
    val dragStartOffset = remember { mutableStateOf<Offset?>(null) }
    Column(modifier = Modifier.fillMaxSize()) {
        // touchMode comes from compactLayout in PrimaryChart and chooses between the touch handler
        // and the desktop drag handler.
        val chartModifier = if (touchMode) {
            // Keyed on the hit padding: a density change restarts the gesture coroutine.
            Modifier
                .weight(1f)
                .pointerInput(iconHitPadding, PrimaryChartGestureHandler(
                    iconHitPadding, drawingState, onMouseIntent, listener, mouseStateRef,
                    drawingRecordsRef, sharedStateRef, onDrawingActivateRef, onDrawingUpdateRef,
                ))
        } else {
            // Keyed on Unit, this detector starts once; later changes reach it only through the
            // State objects it reads during events.
            Modifier
                .weight(1f)
                .pointerInput(Unit, ChartDragHandler(
                    drawingState, listener, isDragActive, isPressed, pressOffset, isMultiTouch,
                    dragStartOffset, mouseStateRef, drawingRecordsRef, sharedStateRef,
                    onDrawingActivateRef, onMouseIntent, onDrawingUpdateRef, selectedDivergence,
                ))
        }
        // Layer order inside this box is the paint order: static candles first, then divergence
        // and trade-point overlays, user drawings, intervals, hover and crosshair, floating info
        // and the properties panel.
        Box(modifier = chartModifier) {
            PrimaryStaticLayer(
                sharedState,
                config,
                fibonacci,
                textMeasurer,
                textColor,
                maValuesOf,
                emaValuesOf,
                bollValuesOf,
                colorMode,
                upCandleStyle,
            )
            // The details panel sits 24 dp below the top with zIndex 2 above its siblings. Its
            // close callback clears the selection key.
            if (selectedDivergencePoint != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .zIndex(2f)
                        .padding(top = 24.dp)
                ) {
                    SegmentDivergenceDetails(selectedDivergencePoint, sharedState) { selectedDivergence.value = null }
                }
            }
            // The type toggle shows only with a built snapshot and Fibonacci enabled.
            if (config.fibonacciVisible && fibonacci != null) {
                FibonacciElementTypeLink(
                    sharedState,
                    fibonacci.range,
                    fibonacci.levels,
                    config.fibonacciIndicatorConfig.elementType,
                    onFibonacciElementTypeChange,
                )
            }
            // Divergence labels are drawn from the same coordinates that were published to the
            // mouse state.
            SegmentDivergenceLabels(divergenceCoordinates, textMeasurer, colorMode)
            // Without a selected divergence, highlight the one under the mouse cursor.
            SegmentDivergenceHighlight(
                sharedState,
                selectedDivergencePoint ?: divergenceCoordinates.firstOrNull {
                    // The safe cast yields null instead of throwing when the hovered coordinate is
                    // of another kind.
                    it.point == (mouseState.hoveredCoordinate as? SegmentDivergenceCoordinate)?.point
                }?.point,
            )
            // The inspected trade point's basis is highlighted only if its type and source are
            // visible under the current config.
            TradePointBasisHighlight(
                sharedState,
                tradePoint?.takeIf { config.isTradePointVisible(it.type, it.source) },
                evidenceFocus,
            )
            if (drawingState != null) {
                // Records marked deleted are left out of the canvas.
                DrawingCanvas(
                    sharedState,
                    drawingState,
                    drawingRecords.filter { !it.deleted }.map { it.drawing },
                )
            }
            // Declared after the drawing canvas, the interval layer paints over user drawings.
            // The hover highlight, crosshair and floating info then paint over it.
            PrimaryIntervalLayer(sharedState, config, textMeasurer, colorMode, upCandleStyle, onMouseIntent)
            PrimaryHoverHighlightLayer(sharedState, mouseState, config, colorMode, upCandleStyle)
            PrimaryCrosshairLayer(mouseState, config)
            PrimaryFloatingInfoLayer(
                sharedState, mouseState, state, config, axisLabelPosition, colorMode,
                maValuesOf, emaValuesOf, bollValuesOf, macdData,
            )
            // The properties panel shows only while no drawing is being placed, for the selected
            // record that is not deleted.
            if (drawingState != null && drawingState.anchors.isEmpty()) {
                drawingRecords.firstOrNull { !it.deleted && it.drawing.id == drawingState.selectedId }?.let { record ->
                    DrawingProperties(
                        sharedState, drawingState, record, drawingAccount.orEmpty(), drawingScopeState,
                        onDrawingUpdateRef.value, onDrawingDelete, onDrawingConflict,
                    )
                }
            }
        }
    }
}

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
    // The price bar takes drags only when the axis sits outside on the right. It is given an empty
    // zoom callback, so the drags change nothing here.
    val showRightAxisLabel = axisLabelPosition == ChartAxisLabelPosition.RIGHT_OUTSIDE
    // On a left overlay, the scale starts 22 dp lower.
    val priceBarModifier = if (axisLabelPosition == ChartAxisLabelPosition.LEFT_OVERLAY) {
        Modifier.padding(top = 22.dp)
    } else {
        Modifier
    }
    PriceBar(sharedState, showRightAxisLabel, {}, priceBarModifier)

    // The latest-price and crosshair labels need market data and a measured chart.
    if (sharedState.markets.isNotEmpty() && sharedState.chartSize != Size.Zero) {
        // Hidden only when the flag is set and the axis is a left overlay.
        if (!isLeftOverlayLabel(hasMarketData, axisLabelPosition)) {
            LatestPriceLabel(
                sharedState = sharedState,
                config = config,
                marketColorMode = colorMode,
                modifier = Modifier.offset(x = 5.dp),
            ) {
                // A tap on the label calls the listener's onCancel, then returns keyboard focus to
                // the chart.
                onChartAction.value.onCancel()
                chartFocusRequester.requestFocus()
            }
        }

        // The crosshair price label shows while the pointer is over the chart, carries the primary
        // tag and lies within the chart height.
        if (!mouseState.isExited) {
            val justPos = mouseState.position
            if (justPos != null && mouseState.flag == "primary") {
                if (justPos.y > 0f && justPos.y <= sharedState.chartSize.height) {
                    // The price comes from the pointer y. Its reference is the previous close of
                    // the candle under the pointer x.
                    val justPrice = sharedState.yToValue(justPos)
                    val justIndex = sharedState.xToIndex(justPos.x)
                    val prevClose = referencePriceAt(sharedState.markets, justIndex)
                    CrosshairPriceBarLabel(justPrice, prevClose, justPos.y)
                }
            }
        }
    }
}

// ============================================================
// 画布绘制
// ============================================================

private fun drawPrimaryCanvas(
    config: PrimaryChartConfig,
    sharedState: ChartSharedState,
    textColor: Color,
    klineGeometry: KLineDrawGeometry,
    colorMode: MarketColorMode,
    klineDrawMetrics: ChartDrawMetrics,
    getMaValues: (MAConfig) -> List<Double>,
    getEmaValues: (MAConfig) -> List<Double>,
    getBollValues: (BOLLIndicatorConfig) -> List<BOLLData>,
    fibonacciSnapshot: FibonacciDrawingSnapshot?,
    fibonacciLabels: Map<FibonacciLevel, TextLayoutResult>,
    textMeasurer: TextMeasurer,
    drawScope: DrawScope,
) {
    // Grid lines use the text colour at 10 percent alpha.
    val gridColor = textColor.copy(alpha = 0.1f)
    // The grid is drawn before the empty check, so an empty chart still shows it.
    if (config.gridBackgroundVisible) {
        ChartOverlayPainter.drawGridLines(drawScope, sharedState, gridColor, lineCount = 12)
    }

    // Without markets, or with an empty visible range, only the grid is drawn.
    if (sharedState.markets.isEmpty() || sharedState.indexRange.first >= sharedState.indexRange.last) {
        return
    }

    // Candles are drawn first. Every later call paints over them, and trade markers come last.
    drawScope.drawKLine(klineGeometry, sharedState.offset, colorMode, klineDrawMetrics)

    if (config.lastPriceLine.visible) {
        drawScope.drawLastPriceLine(sharedState, config.lastPriceLine, colorMode)
    }

    if (config.maVisible) {
        drawScope.drawMaLines(sharedState, getMaValues, config.maConfigList)
    }

    if (config.emaVisible) {
        // EMA uses the clamped variant, which does not skip the first period's bars.
        drawScope.drawMaLinesClamped(sharedState, getEmaValues, config.emaConfigList)
    }

    if (config.bollVisible) {
        drawScope.drawBollBands(sharedState, getBollValues, config.bollIndicatorConfig)
    }

    if (config.fibonacciVisible && fibonacciSnapshot != null) {
        drawScope.drawFibonacciLevels(sharedState, fibonacciSnapshot, config.fibonacciIndicatorConfig, fibonacciLabels)
    }

    if (config.pen.visible) {
        ChartOverlayPainter.drawPenPath(drawScope, sharedState, textMeasurer, textColor, config.pen)
    }

    if (config.penPivot.visible) {
        ChartOverlayPainter.drawPenPivots(drawScope, sharedState, config.penPivot)
    }

    if (config.segment.visible) {
        // Segment text labels are told whether pen text labels are also shown.
        ChartOverlayPainter.drawSegments(drawScope,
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

private fun sendLabelCoordinates(onChartAction: (ChartMouseAction) -> Unit, coordinates: List<IntervalNestingLabelCoordinate>) {
    onChartAction(ChartMouseAction.ChangeIntervalNestingLabelCoordinates(coordinates))
}

/**
 * A null list is ignored. Otherwise the list is cast to icon coordinates without checking its
 * elements.
 */
private fun sendIconCoordinates(onChartAction: (ChartMouseAction) -> Unit, coordinates: List<*>?) {
    if (coordinates != null) {
        @Suppress("UNCHECKED_CAST")
        onChartAction(ChartMouseAction.ChangeIntervalNestingIconCoordinates(coordinates as List<IntervalNestingIconCoordinate>))
    }
}

// ============================================================
// 坐标绘制
// ============================================================

private fun drawIntervalsAndLabels(
    coordinates: List<*>,
    sharedState: ChartSharedState,
    textMeasurer: TextMeasurer,
    config: PrimaryChartConfig,
    colorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    onChartAction: (ChartMouseAction) -> Unit,
    drawScope: DrawScope,
) {
    // coordinates is the nesting list. When it is empty, or while data is loading, nothing is
    // drawn and no coordinates are reported.
    if (coordinates.isEmpty() || sharedState.isLoading) return

    // Label coordinates are reported from inside the draw pass, so the mouse state's hit lists
    // follow each drawn frame.
    ChartOverlayPainter.drawIntervals(drawScope, sharedState, textMeasurer) { labelCoordinates ->
        sendLabelCoordinates(onChartAction, labelCoordinates)
    }

    ChartOverlayPainter.drawHighlights(drawScope, sharedState, config, colorMode, upCandleStyle)

    // Markers are drawn after the highlights, so they sit on top, and their icon coordinates are
    // reported the same way.
    ChartOverlayPainter.drawNestingMarkers(drawScope, sharedState, textMeasurer) { iconCoordinates ->
        sendIconCoordinates(onChartAction, iconCoordinates)
    }
}

/**
 * Any Exception from the coordinate drawer is caught and logged with its message, and the layer
 * draws nothing for that frame.
 */
private fun drawCoordinateSafely(
    coordinate: PrimaryChartCoordinate,
    sharedState: ChartSharedState,
    config: PrimaryChartConfig,
    colorMode: MarketColorMode,
    upCandleStyle: UpCandleStyle,
    logger: Logger,
    drawScope: DrawScope,
) {
    try {
        PrimaryChartCoordinate.draw(drawScope, coordinate, sharedState, config, colorMode, upCandleStyle)
    } catch (e: Exception) {
        logger.e { "PrimaryChartCoordinate.draw error1: ${e.message}" }
    }
}

private fun drawCrosshairOverlay(
    config: PrimaryChartConfig,
    mouseState: ChartMouseState,
    pointer: Offset,
    drawScope: DrawScope,
) {
    // The crosshair depends on config. While an interval icon is dragged, a marker also follows
    // the pointer.
    if (config.crosshair.visible) {
        ChartOverlayPainter.drawCrosshair(drawScope, "primary", mouseState, config.crosshair)
    }
    val hoveredCoordinate = mouseState.hoveredCoordinate
    if (mouseState.isDragging && hoveredCoordinate is IntervalNestingIconCoordinate) {
        ChartOverlayPainter.drawPointMarker(drawScope, pointer, hoveredCoordinate)
    }
}

// Maps the vertical pixel window [-offset.y, -offset.y + shiftY] back to a price interval.
private fun computeVisiblePriceData(shiftY: Float, sharedState: ChartSharedState, index: IndexRange, svg: Double): VisiblePriceData {
    // If shiftY or the zoom is zero, y is zero and both prices below come out infinite or NaN.
    val y = shiftY * sharedState.zoom.y
    val topPx = -sharedState.offset.y
    val bottomPx = topPx + shiftY
    // Example: height 400 at zoom 1.0 gives y 400. With offset.y 0, the top maps to minPrice + svg
    // and the bottom to minPrice. With offset.y -100, the top maps to minPrice + 0.75 * svg.
    val startPrice = index.minPrice + svg * (1.0 - topPx / y)
    val endPrice = index.minPrice + svg * (1.0 - bottomPx / y)
    return VisiblePriceData(
        visibleMinPrice = minOf(startPrice, endPrice),
        visibleMaxPrice = maxOf(startPrice, endPrice),
        visiblePriceRange = abs(startPrice - endPrice)
    )
}

