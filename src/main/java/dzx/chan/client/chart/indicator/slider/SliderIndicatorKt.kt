/*
 * Draws a compact overview slider for a chart. It shows a price line across all markets, a
 * highlighted window and two thumbs that mark the range in sharedState.indexRange, and the user
 * can drag either thumb or pan the whole window. SliderIndicator lays out the track with optional
 * axis spacing, SliderTrack derives price bounds and theme colors, and SliderTrackContent turns
 * the index window into pixels, handles gestures and paints. During a drag, pixel positions live
 * in local pending state so the thumbs follow the finger, and each change in the derived index
 * pair goes to the listener through scrollToRange. The window drawn from sharedState moves only
 * once the listener's scroll produces a new indexRange, and after that the pending state is
 * cleared.
 */
package dzx.chan.client.chart.indicator.slider

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.drawText
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Entry point. event defaults to an anonymous ChartInteractionListener with no overrides; passing
 * null means drags move only the local thumbs and no scroll request is sent.
 */
@Composable
fun SliderIndicator(
    sharedState: ChartSharedState,
    event: ChartInteractionListener? = object : ChartInteractionListener {},
    reserveAxisSpace: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Until the shared state reports ready, a centered placeholder text fills the slot instead of
    // the track.
    if (!sharedState.isReady) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            MobileCompatibleText("Loading ......", fontSize = 14.sp)
        }
        return
    }

    // With no market data nothing is emitted, so the slot stays empty rather than showing an empty
    // track.
    if (sharedState.markets.isEmpty()) return

    Row(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds(),
        verticalAlignment = Alignment.Top
    ) {
        // The track takes all width left after the optional spacer, so its pixel width, and every
        // index-to-x mapping below, depends on reserveAxisSpace.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            SliderTrack(
                sharedState = sharedState,
                event = event,
                modifier = Modifier.fillMaxSize()
            )
        }

        // The spacer takes scaleWidth as a dp count, so the track's right edge lines up with a
        // chart area that reserves the same width for its price axis.
        if (reserveAxisSpace) {
            Box(
                modifier = Modifier.width(Dp(sharedState.scaleWidth.toFloat())),
            )
        }
    }
}

@Composable
private fun SliderTrack(
    sharedState: ChartSharedState,
    event: ChartInteractionListener?,
    modifier: Modifier = Modifier
) {
    val markets = sharedState.markets
    // Repeated here because the price bounds and index math below assume at least one market.
    if (markets.isEmpty()) return

    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Lowest and highest close over all markets, recomputed only when a different markets instance
    // arrives; the price line is scaled between these two values.
    val pricePair = remember(markets) {
        val lowest = markets.minOfOrNull { it.close } ?: 0.0
        lowest to (markets.maxOfOrNull { it.close } ?: lowest)
    }

    // Theme colors are read during composition because MaterialTheme is composable and cannot be
    // read inside the Canvas draw lambda; the alphas soften them over the chart.
    val backgroundColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    val borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.85f)
    val lineColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.65f)
    val fillColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
    val thumbColor = MaterialTheme.colorScheme.surface
    val thumbStroke = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f)
    val centerLineColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    val labelChipColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    val labelChipStroke = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)
    val labelTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f)

    // BoxWithConstraints supplies the measured max width, which becomes the slider's pixel width
    // for all index and x conversions.
    BoxWithConstraints(
        modifier = modifier.clipToBounds()
    ) {
        SliderTrackContent(
            density = density,
            markets = markets,
            sharedState = sharedState,
            event = event,
            backgroundColor = backgroundColor,
            borderColor = borderColor,
            pricePair = pricePair,
            lineColor = lineColor,
            fillColor = fillColor,
            thumbColor = thumbColor,
            thumbStroke = thumbStroke,
            centerLineColor = centerLineColor,
            measurer = measurer,
            labelChipColor = labelChipColor,
            labelChipStroke = labelChipStroke,
            labelTextColor = labelTextColor,
            constraintScope = this@BoxWithConstraints
        )
    }
}

/**
 * Holds all gesture and drawing state; colors and price bounds arrive as parameters because
 * SliderTrack computes them in composable context.
 */
@Composable
private fun SliderTrackContent(
    density: Density,
    markets: List<MarketData>,
    sharedState: ChartSharedState,
    event: ChartInteractionListener?,
    backgroundColor: Color,
    borderColor: Color,
    pricePair: Pair<Double, Double>,
    lineColor: Color,
    fillColor: Color,
    thumbColor: Color,
    thumbStroke: Color,
    centerLineColor: Color,
    measurer: TextMeasurer,
    labelChipColor: Color,
    labelChipStroke: Color,
    labelTextColor: Color,
    constraintScope: BoxWithConstraintsScope
) {
    // The window is treated as half-open: first is the first shown index and last acts as an
    // exclusive end. With 100 markets, indexRange 20..60 and a 500 px track, the ratios 0.2 and
    // 0.6 give startX 100 and endX 300.
    val (minPrice, maxPrice) = pricePair
    // --- 坐标计算 ---
    val sliderWidthPx = with(density) { constraintScope.maxWidth.toPx() }.coerceAtLeast(1f)
    // Touch width for hit-testing. thumbTouchRange takes the larger of this and the drawn 8 dp, so
    // each thumb answers to 14 dp.
    val thumbWidthPx = with(density) { 14.dp.toPx() }
    val totalPoints = markets.size
    // Smallest window scrollToRange will request, capped by the data size so it never exceeds the
    // count.
    val minCandles = min(5, totalPoints)

    // windowStart is clamped to a valid index and windowEnd to at least windowStart + 1, so the
    // window spans one or more markets even when indexRange is empty or out of bounds.
    val windowStart = sharedState.indexRange.first.coerceIn(0, totalPoints - 1)
    val windowEnd = sharedState.indexRange.last.coerceIn(windowStart + 1, totalPoints)

    val startRatio = windowStart.toFloat() / totalPoints
    val endRatio = windowEnd.toFloat() / totalPoints

    val startX = startRatio * sliderWidthPx
    val endX = endRatio * sliderWidthPx

    // 手势协程中读取的最新值
    val latestWindowStart = rememberUpdatedState(windowStart)
    // The drag coroutine is keyed only on point count and width, so it reads positions and the
    // listener through these holders to get current values without restarting mid-drag.
    val latestWindowEnd = rememberUpdatedState(windowEnd)
    val latestStartX = rememberUpdatedState(startX)
    val latestEndX = rememberUpdatedState(endX)
    val latestEvent = rememberUpdatedState(event)

    // --- 交互标记 ---
    val selectedStartIndex = remember { mutableStateOf<Int?>(null) }
    // The selected indices hold the pair last sent to the listener during a drag. The pending X
    // values hold the finger-driven pixel edges that the Canvas paints in place of startX/endX.
    // null means nothing is pending.
    val selectedEndIndex = remember { mutableStateOf<Int?>(null) }
    val pendingDragStartX = remember { mutableStateOf<Float?>(null) }
    val pendingDragEndX = remember { mutableStateOf<Float?>(null) }
    val isDragging = remember { mutableStateOf(false) }
    // True from first touch until release or cancel; together with isDragging it decides whether
    // the time labels show.
    val isPressed = remember { mutableStateOf(false) }

    // 状态管理：拖动结束且窗口已同步到选中区间后清理待定状态
    LaunchedEffect(windowStart, windowEnd, selectedStartIndex.value, selectedEndIndex.value, isDragging.value) {
        // Clears pending state once the drag has ended and the committed window matches the last
        // requested pair, so painting passes back to the committed edges without a jump. If the
        // resulting window differs from that pair (scrollToRange itself can move each end by one),
        // the timer effect below does the clearing instead.
        if (!isDragging.value &&
            selectedStartIndex.value == windowStart &&
            selectedEndIndex.value == windowEnd
        ) {
            selectedStartIndex.value = null
            selectedEndIndex.value = null
            pendingDragStartX.value = null
            pendingDragEndX.value = null
        }
    }

    // 逻辑保护：计算完成后延迟 2 秒清理选中状态
    LaunchedEffect(selectedStartIndex.value, selectedEndIndex.value) {
        // Any non-null selection starts a two-second timer. The effect is keyed on both indices,
        // so each new pair during a drag restarts it, and clearing happens two seconds after the
        // last index change.
        if (selectedStartIndex.value == null && selectedEndIndex.value == null) return@LaunchedEffect
        kotlinx.coroutines.delay(2000)
        selectedStartIndex.value = null
        selectedEndIndex.value = null
        pendingDragStartX.value = null
        pendingDragEndX.value = null
    }

    Canvas(
        modifier = Modifier
                       .fillMaxSize()
                       .pointerInput(Unit) {
                           // 按下期间显示时间标签
                           awaitEachGesture {
                               // Accepts the down whether or not another handler consumed it, so a
                               // plain press without any drag also shows the labels.
                               awaitFirstDown(requireUnconsumed = false)
                               isPressed.value = true
                               try {
                                   waitForUpOrCancellation()
                               } finally {
                                   // finally resets the flag even when the gesture coroutine is
                                   // cancelled rather than ending with an up.
                                   isPressed.value = false
                               }
                           }
                       }
                       .pointerInput(totalPoints, sliderWidthPx) {
                           // 1: 左侧滑块  2: 右侧滑块  3: 整体平移
                           var dragTarget = 0
                           // Running pixel edges for this drag. They are seeded from the committed
                           // window at drag start and then updated only by moves. The block
                           // restarts when point count or track width changes, because both are
                           // captured directly in the lambdas.
                           var dragStartX = 0f
                           var dragEndX = 0f
                           detectDragGestures(
                               onDragStart = { offset ->
                                   val thumbWidthVal = sliderThumbWidth().toPx()
                                   dragStartX = latestStartX.value
                                   dragEndX = latestEndX.value
                                   val startTouch = thumbTouchRange(
                                       clampThumbCenter(dragStartX, sliderWidthPx, thumbWidthVal),
                                       thumbWidthVal,
                                       thumbWidthPx,
                                       sliderWidthPx
                                   )
                                   val endTouch = thumbTouchRange(
                                       clampThumbCenter(dragEndX, sliderWidthPx, thumbWidthVal),
                                       thumbWidthVal,
                                       thumbWidthPx,
                                       sliderWidthPx
                                   )
                                   // 判定逻辑
                                   dragTarget = when {
                                       // The start thumb is tested first, so when both touch
                                       // ranges overlap in a narrow window the start edge wins. A
                                       // touch outside both ranges, including inside the window,
                                       // pans.
                                       offset.x in startTouch -> 1
                                       offset.x in endTouch -> 2
                                       // 拖动其他区域进行平移
                                       else -> 3
                                   }
                                   isDragging.value = true
                                   pendingDragStartX.value = dragStartX
                                   pendingDragEndX.value = dragEndX
                                   selectedStartIndex.value = latestWindowStart.value
                                   selectedEndIndex.value = latestWindowEnd.value
                               },
                               onDrag = { change, dragAmount ->
                                   change.consume()
                                   when (dragTarget) {
                                       // The start edge cannot pass the end edge or the left
                                       // border; the end edge likewise stays between the start
                                       // edge and the right border.
                                       1 -> dragStartX = (dragStartX + dragAmount.x).coerceIn(0f, dragEndX)
                                       2 -> dragEndX = (dragEndX + dragAmount.x).coerceIn(dragStartX, sliderWidthPx)
                                       else -> {
                                           // Panning keeps the width fixed by clamping the shift
                                           // so that neither edge leaves the track. With edges at
                                           // 100 and 300 on a 500 px track, a +250 move gives a
                                           // shift of 200, ending at 300 and 500.
                                           val shift = dragAmount.x.coerceIn(-dragStartX, sliderWidthPx - dragEndX)
                                           dragStartX += shift
                                           dragEndX += shift
                                       }
                                   }
                                   pendingDragStartX.value = dragStartX
                                   pendingDragEndX.value = dragEndX

                                   val newStart = startIndexForX(dragStartX, sliderWidthPx, totalPoints)
                                   val newEnd = endIndexForX(dragEndX, sliderWidthPx, totalPoints)
                                   if (newStart != selectedStartIndex.value || newEnd != selectedEndIndex.value) {
                                       // The listener is notified only when the derived index pair
                                       // changes, not on every pixel moved.
                                       selectedStartIndex.value = newStart
                                       selectedEndIndex.value = newEnd
                                       latestEvent.value?.let {
                                           // minCandles enforces a minimum span, so a zero-width
                                           // pixel range still requests at least min(5, count)
                                           // markets.
                                           scrollToRange(it, newStart, newEnd, totalPoints, minCandles)
                                       }
                                   }
                               },
                               onDragEnd = {
                                   isDragging.value = false
                               },
                               onDragCancel = {
                                   isDragging.value = false
                               }
                           )
                       }) {
        val trackTop = 0f
        // The track spans the full canvas height, floored at 1 px.
        val trackHeight = (size.height - trackTop).coerceAtLeast(1f)
        // While a drag is pending, the finger edges are painted; otherwise the edges of the
        // committed window are painted.
        val currentPendingStartX = pendingDragStartX.value ?: startX
        val currentPendingEndX = pendingDragEndX.value ?: endX

        // 坐标夹紧逻辑：确保两个方块始终在边界内
        val paintPendingStart = currentPendingStartX.coerceIn(0f, size.width)
        // The end is clamped to at least the start, so the fill width never goes negative.
        val paintPendingEnd = currentPendingEndX.coerceIn(paintPendingStart, size.width)
        val thumbWidthVal = sliderThumbWidth().toPx()

        // Thumb centers are kept half a thumb inside the canvas so each whole thumb stays visible,
        // while the fill uses the unclamped edges. With a 16 px thumb on a 500 px canvas, centers
        // range from 8 to 492.
        val actualStartX = clampThumbCenter(paintPendingStart, size.width, thumbWidthVal)
        val actualEndX = clampThumbCenter(paintPendingEnd, size.width, thumbWidthVal)
        val showLabels = isPressed.value || isDragging.value

        // 1. 绘制基础背景和价格线
        drawRoundRect(
            color = backgroundColor,
            topLeft = Offset(0f, trackTop),
            size = Size(size.width, trackHeight),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
        )
        // Outline drawn over the background with the same geometry.
        drawRoundRect(
            color = borderColor,
            topLeft = Offset(0f, trackTop),
            size = Size(size.width, trackHeight),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            style = Stroke(width = 1.dp.toPx())
        )
        // The price line goes under the window fill, so the fill tints it.
        drawPriceLine(
            markets = markets,
            minPrice = minPrice,
            maxPrice = maxPrice,
            top = trackTop,
            height = trackHeight,
            lineColor = lineColor
        )

        // 2. 绘制选中区间和左右拖动条
        drawRoundRect(
            color = fillColor,
            topLeft = Offset(paintPendingStart, trackTop),
            size = Size((paintPendingEnd - paintPendingStart).coerceAtLeast(1f), trackHeight),
            cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx())
        )
        val safeStartX = actualStartX
        val safeEndX = actualEndX
        // Thumbs are drawn last among the track parts so they sit above the fill and the line.
        drawRangeSlice(
            currentX = safeStartX,
            barHeight = size.height,
            thumbColor = thumbColor,
            thumbStroke = thumbStroke,
            centerLineColor = centerLineColor
        )
        drawRangeSlice(
            currentX = safeEndX,
            barHeight = size.height,
            thumbColor = thumbColor,
            thumbStroke = thumbStroke,
            centerLineColor = centerLineColor
        )


        // 3. 绘制交互时间标签
        if (showLabels) {
            // Text comes from the committed window's first and last included market (windowEnd is
            // exclusive, hence the -1). The chips are placed at the pending thumb positions, so
            // during a drag the text changes only when sharedState's range changes.
            val startD = markets[windowStart.coerceIn(0, markets.lastIndex)].time
            val endD = markets[(windowEnd - 1).coerceIn(0, markets.lastIndex)].time
            drawRangeLabels(
                startLabel = startD,
                endLabel = endD,
                startX = safeStartX,
                endX = safeEndX,
                measurer = measurer,
                labelChipColor = labelChipColor,
                labelChipStroke = labelChipStroke,
                labelTextColor = labelTextColor
            )
        }
    }
}


private fun DrawScope.drawPriceLine(
    markets: List<MarketData>,
    minPrice: Double,
    maxPrice: Double,
    top: Float,
    height: Float,
    lineColor: Color
) {
    // Needs two points to form a line and more than 1 px of width.
    if (markets.size < 2 || size.width <= 1f) return
    // A flat series, where all closes are equal, uses a range of 1.0 to avoid dividing by zero,
    // and its line lies along the bottom.
    val range = (maxPrice - minPrice).takeIf { it > 0.0 } ?: 1.0
    val path = Path()
    // One sample per horizontal pixel regardless of market count, so long series are thinned and
    // short ones are stretched.
    val targetPoints = max(size.width.toInt(), 2)

    repeat(targetPoints) { i ->
        val idx = ((i.toFloat() / (targetPoints - 1)) * (markets.lastIndex)).toInt().coerceIn(0, markets.lastIndex)
        val norm = ((markets[idx].close - minPrice) / range).coerceIn(0.0, 1.0)
        val sx = i.toFloat()
        // Higher closes sit higher: norm 1 lands at top and norm 0 at top + height.
        val sy = top + height - (height * norm).toFloat()
        if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    drawPath(path, color = lineColor, style = Stroke(width = 1.dp.toPx()))
}

private fun DrawScope.drawRangeSlice(
    currentX: Float,
    barHeight: Float,
    thumbColor: Color,
    thumbStroke: Color,
    centerLineColor: Color
) {
    // Uses the same 8 dp width as hit-testing and clampThumbCenter, centered on currentX.
    val thumbWidth = sliderThumbWidth().toPx()
    val thumbLeft = currentX - thumbWidth / 2f

    drawRoundRect(
        color = thumbColor,
        topLeft = Offset(thumbLeft, 0f),
        size = androidx.compose.ui.geometry.Size(thumbWidth, barHeight),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx(), 2.dp.toPx())
    )

    drawRoundRect(
        color = thumbStroke,
        topLeft = Offset(thumbLeft, 0f),
        size = androidx.compose.ui.geometry.Size(thumbWidth, barHeight),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx(), 2.dp.toPx()),
        style = Stroke(width = 1.dp.toPx())
    )

    // Center grip line, inset 5 dp from top and bottom.
    drawLine(
        color = centerLineColor,
        start = Offset(currentX, 5.dp.toPx()),
        end = Offset(currentX, barHeight - 5.dp.toPx()),
        strokeWidth = 1.dp.toPx()
    )
}

/**
 * Places one chip per edge, centered vertically. The start chip prefers the space left of the
 * start edge, then inside the window, then right of the end edge; the end chip uses the mirrored
 * order. Both chips are then clamped to the canvas and moved apart if they overlap.
 */
private fun DrawScope.drawRangeLabels(
    startLabel: String,
    endLabel: String,
    startX: Float,
    endX: Float,
    measurer: TextMeasurer,
    labelChipColor: Color,
    labelChipStroke: Color,
    labelTextColor: Color
) {
    val horizontalPadding = 6.dp.toPx()
    val verticalPadding = 2.dp.toPx()
    val edgeGap = 4.dp.toPx()
    val labelTextStyle = TextStyle(color = labelTextColor, fontSize = 11.sp)
    val startLayout = measurer.measure(text = startLabel, style = labelTextStyle)
    val endLayout = measurer.measure(text = endLabel, style = labelTextStyle)
    val startLabelWidth = startLayout.size.width + horizontalPadding * 2
    val endLabelWidth = endLayout.size.width + horizontalPadding * 2
    // Both chips share the taller text height so they line up.
    val labelHeight = max(startLayout.size.height, endLayout.size.height) + verticalPadding * 2
    val labelTop = ((size.height - labelHeight) / 2f).coerceAtLeast(0f)

    fun labelsOverlap(leftA: Float, widthA: Float, leftB: Float, widthB: Float): Boolean {
        // Counts chips as overlapping when they are closer than edgeGap, not only when they
        // intersect.
        return leftA < leftB + widthB + edgeGap && leftB < leftA + widthA + edgeGap
    }

    val rightSpace = size.width - endX
    val leftSpace = startX
    val innerSpace = (endX - startX).coerceAtLeast(0f)
    val maxStartLeft = (size.width - startLabelWidth).coerceAtLeast(0f)
    val maxEndLeft = (size.width - endLabelWidth).coerceAtLeast(0f)

    // With a 400 px canvas, edges at 50 and 350, 80 px chips and a 4 px gap, leftSpace 50 is too
    // small but innerSpace 300 fits, so the start chip sits at 54. rightSpace 50 is too small too,
    // so the end chip sits inside at 350 - 4 - 80 = 266.
    var startLabelLeft = when {
        leftSpace >= startLabelWidth + edgeGap -> startX - edgeGap - startLabelWidth
        innerSpace >= startLabelWidth + edgeGap -> startX + edgeGap
        rightSpace >= startLabelWidth + edgeGap -> endX + edgeGap
        else -> startX - edgeGap - startLabelWidth
    }
    var endLabelLeft = when {
        rightSpace >= endLabelWidth + edgeGap -> endX + edgeGap
        innerSpace >= endLabelWidth + edgeGap -> endX - edgeGap - endLabelWidth
        leftSpace >= endLabelWidth + edgeGap -> startX - edgeGap - endLabelWidth
        else -> endX + edgeGap
    }

    // Keeps each chip inside the canvas. A chip wider than the canvas has a max of 0, so it starts
    // at the left border.
    startLabelLeft = startLabelLeft.coerceIn(0f, maxStartLeft)
    endLabelLeft = endLabelLeft.coerceIn(0f, maxEndLeft)

    // Overlap fallback order: put both chips outside if both fit there; otherwise put both inside
    // if the window holds both chips plus three gaps. Failing both, the leftmost chip moves to sit
    // just left of the other, clamped again.
    if (labelsOverlap(startLabelLeft, startLabelWidth, endLabelLeft, endLabelWidth)) {
        if (leftSpace >= startLabelWidth + edgeGap && rightSpace >= endLabelWidth + edgeGap) {
            startLabelLeft = (startX - edgeGap - startLabelWidth).coerceIn(0f, maxStartLeft)
            endLabelLeft = (endX + edgeGap).coerceIn(0f, maxEndLeft)
        } else if (innerSpace >= startLabelWidth + endLabelWidth + edgeGap * 3) {
            startLabelLeft = (startX + edgeGap).coerceIn(0f, maxStartLeft)
            endLabelLeft = (endX - edgeGap - endLabelWidth).coerceIn(0f, maxEndLeft)
        } else if (startLabelLeft <= endLabelLeft) {
            startLabelLeft = (endLabelLeft - edgeGap - startLabelWidth).coerceIn(0f, maxStartLeft)
        } else {
            endLabelLeft = (startLabelLeft - edgeGap - endLabelWidth).coerceIn(0f, maxEndLeft)
        }
    }

    // Each chip is a filled rounded rect, then its outline, then the text inset by the padding.
    fun drawLabelChip(left: Float, width: Float, layout: TextLayoutResult) {
        drawRoundRect(
            color = labelChipColor,
            topLeft = Offset(left, labelTop),
            size = androidx.compose.ui.geometry.Size(width, labelHeight),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx(), 3.dp.toPx())
        )
        drawRoundRect(
            color = labelChipStroke,
            topLeft = Offset(left, labelTop),
            size = androidx.compose.ui.geometry.Size(width, labelHeight),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx(), 3.dp.toPx()),
            style = Stroke(width = 1.dp.toPx())
        )
        drawText(
            layout,
            topLeft = Offset(left + horizontalPadding, labelTop + verticalPadding)
        )
    }

    drawLabelChip(startLabelLeft, startLabelWidth, startLayout)
    drawLabelChip(endLabelLeft, endLabelWidth, endLayout)
}

/**
 * Drawn thumb width, shared by painting, clamping and hit-testing.
 */
private fun sliderThumbWidth(): Dp = 8.dp

// 将滑块中心限制在轨道内，保证整个滑块可见
private fun clampThumbCenter(x: Float, width: Float, thumbWidth: Float): Float {
    // The upper bound is floored at half, so a canvas narrower than the thumb yields center = half
    // instead of an invalid range.
    val half = thumbWidth / 2f
    return x.coerceIn(half, (width - half).coerceAtLeast(half))
}

// 滑块的触摸命中范围，取绘制宽度与触摸宽度中的较大者
private fun thumbTouchRange(
    centerX: Float,
    thumbWidth: Float,
    touchWidth: Float,
    maxX: Float
): ClosedFloatingPointRange<Float> {
    // Half of the wider of the drawn and touch widths, clipped to [0, maxX]; with 8 dp and 14 dp,
    // the range is the center ±7 dp.
    val half = max(thumbWidth, touchWidth) / 2f
    return (centerX - half).coerceAtLeast(0f)..(centerX + half).coerceAtMost(maxX)
}

private fun startIndexForX(x: Float, width: Float, count: Int): Int {
    if (count > 0 && !(width <= 0f)) {
        // Truncating proportional mapping, clamped to a valid start index. With 500 px and 100
        // points, x = 123 gives 24.6, so index 24, and x = 500 gives 100, clamped to 99.
        return (x / width * count).toInt().coerceIn(0, count - 1)
    }
    // A zero count or a non-positive width maps to 0.
    return 0
}

private fun endIndexForX(x: Float, width: Float, count: Int): Int {
    if (count > 0 && !(width <= 0f)) {
        // Same mapping, but read as an exclusive end clamped to 1..count, so x = 0 still yields 1
        // and the right border yields count.
        return (x / width * count).toInt().coerceIn(1, count)
    }
    return 0
}

// 将区间限制在数据范围内，并保证至少包含 minCount 根 K 线后通知滚动
private fun scrollToRange(event: ChartInteractionListener, start: Int, end: Int, count: Int, minCount: Int) {
    // The start is clamped so minCount markets fit after it, and the end to at least start +
    // minCount. Each end is then pulled inward by one unless it sits on a border, and the clamped
    // pair is restored if that leaves fewer than minCount. With count 100 and minCount 5, (10, 30)
    // becomes (11, 29), but (10, 16) would become (11, 15), only 4 apart, so (10, 16) is sent.
    if (count <= 0) return
    val clampedStart = start.coerceIn(0, (count - minCount).coerceAtLeast(0))
    val clampedEnd = end.coerceIn(clampedStart + minCount, count)
    var finalStart = if (clampedStart <= 0) clampedStart else clampedStart + 1
    var finalEnd = if (clampedEnd >= count) clampedEnd else clampedEnd - 1
    if (finalEnd - finalStart < minCount) {
        finalStart = clampedStart
        finalEnd = clampedEnd
    }
    // The final clamps keep the start a valid index and the end within start + minCount..count
    // before the listener is told to scroll.
    event.onScroll(finalStart.coerceIn(0, count - 1), finalEnd.coerceIn(finalStart + minCount, count))
}
