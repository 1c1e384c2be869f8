/*
 * Renders an RSI sub-chart panel in Compose, with a header showing the three RSI values at the
 * hovered candle, a canvas plotting three RSI lines with guide lines and optional cross labels,
 * and a Y-axis column with value labels plus a hover label. The composable builds an RSI state
 * from the shared markets and the configured periods, then passes header, plot and axis slots to
 * SecondaryIndicatorLayout. All drawing helpers use one mapping: a candle index becomes x through
 * lineSize.totalExtent and offset.x, and a value becomes y by scaling it between the visible
 * range's min and max. The plot canvas writes its size into the state, and the axis slot reads
 * that size back to decide whether to show the hover label.
 */
package app.chan.client.chart.indicator.rsi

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.ext.TechnicalIndicators
import dzx.chan.client.window.AdaptiveWindowLocals
import app.chan.client.chart.indicator.CrosshairConfig
import app.chan.client.chart.indicator.SecondaryIndicatorConfigButton
import app.chan.client.chart.indicator.SecondaryIndicatorInfoText
import app.chan.client.chart.indicator.SecondaryIndicatorLayout
import app.chan.client.chart.indicator.clampIndex
import app.chan.client.chart.indicator.pickPeriod
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.RSIData
import app.chan.client.mobile.drawText
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.util.SessionStore

/**
 * While sharedState is not ready, only a centred loading text is shown; otherwise header, plot and
 * axis are laid out, and touch gesture modifiers are added only when the window is not a large
 * layout.
 */
@Composable
fun RSIIndicator(
    sharedState: ChartSharedState,
    warmupMarkets: List<MarketData> = emptyList(),
    mouseState: ChartMouseState,
    marketColorMode: MarketColorMode = MarketColorMode.RED_UP,
    config: RSIIndicatorConfig = RSIIndicatorConfig(),
    crosshairConfig: CrosshairConfig,
    axisLabelPosition: ChartAxisLabelPosition = ChartAxisLabelPosition.RIGHT_OUTSIDE,
    axisLabelVisible: Boolean = true,
    reserveAxisSpace: Boolean = axisLabelVisible,
    onConfigClick: () -> Unit = {},
    event: ChartInteractionListener = object : ChartInteractionListener {},
    modifier: Modifier = Modifier,
) {
    // On large layouts the three pointerInput handlers in the plot slot are left out; the decision
    // depends on the host platform type and the short-height local.
    val useLargeLayout = AdaptiveWindowLocals.isLargeScreen(
        SessionStore.host.platformType,
        AdaptiveWindowLocals.LocalShortHeight.current,
    )

    // The early return means nothing below, including the remembered RSI state, is composed until
    // the shared state reports ready.
    if (!sharedState.isReady) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            MobileCompatibleText("Loading ......", fontSize = 14.sp)
        }
        return
    }

    // Built from both the visible markets and the warmup markets, using the three configured
    // periods.
    val rsiState = rememberRSIIndicatorState(
        markets = sharedState.markets,
        warmupMarkets = warmupMarkets,
        rsi1Period = config.rsi1Period,
        rsi2Period = config.rsi2Period,
        rsi3Period = config.rsi3Period
    )

    val textMeasurer = rememberTextMeasurer()
    // rememberUpdatedState lets the remembered gesture handlers and the config button read the
    // latest callback and listener without being recreated when the caller passes new lambdas.
    val onConfigClickState = rememberUpdatedState(onConfigClick)
    val eventState = rememberUpdatedState(event)
    // No pointer, or a pointer at x <= 0, gives null, which makes the header fall back to the
    // plain RSI title; otherwise the pointer x is converted to a candle index.
    val rawIndex = mouseState.position?.takeIf { it.x > 0 }?.x?.let(sharedState::xToIndex)
    // The index is bounded against the number of RSI points before the header uses it to index
    // rsiValues.
    val clampedIndex = clampIndex(rsiState.rsiValues.size, rawIndex)

    SecondaryIndicatorLayout(
        modifier = modifier,
        position = axisLabelPosition,
        axisWidth = sharedState.scaleWidth.dp,
        visible = axisLabelVisible,
        reserveAxisSpace = reserveAxisSpace,
        header = {
            if (clampedIndex != null) {
                drawRSIInfo(config = config, rsiData = rsiState.rsiValues[clampedIndex])
            } else {
                SecondaryIndicatorInfoText(
                    text = buildAnnotatedString { append("RSI") }
                )
            }
        },
        plot = {
            var canvasModifier: Modifier = Modifier.fillMaxSize()
            if (!useLargeLayout) {
                // pointerInput keyed on Unit keeps one gesture coroutine for the composable's
                // lifetime, so the handlers see listener changes only through eventState.
                val transformHandler = remember(eventState) { TransformGestureHandler(eventState) }
                canvasModifier = canvasModifier.pointerInput(Unit, transformHandler)

                val dragHandler = remember(eventState) { TapGestureHandler(eventState) }
                canvasModifier = canvasModifier.pointerInput(Unit, dragHandler)

                val scrollHandler = remember(eventState) { PointerScrollHandler(eventState) }
                canvasModifier = canvasModifier.pointerInput(Unit, scrollHandler)
            }
            Box(modifier = canvasModifier) {
                // The config button shows only while the mouse flag is "rsi", which is the flag
                // this panel also checks for its axis label.
                SecondaryIndicatorConfigButton(
                    visible = mouseState.flag == "rsi",
                    onConfigClick = onConfigClickState
                )
                // The plot size is stored in rsiState on every draw, so the axis slot can tell
                // whether the plot has been laid out.
                Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
                    rsiState.canvasSize = size
                    // Lines are drawn only when there is at least one market and the index range
                    // is non-empty; drawRsiLines repeats the range check itself.
                    if (sharedState.markets.isNotEmpty() && sharedState.indexRange.first < sharedState.indexRange.last) {
                        drawRsiLines(this, sharedState, rsiState, config, marketColorMode, textMeasurer)
                    }
                    // The segment bands are drawn after the RSI lines, so they paint on top of
                    // them.
                    if (sharedState.intervalNestings.isNotEmpty()) {
                        ChartOverlayPainter.drawSegmentBands(this, sharedState)
                    }
                }
                // The crosshair canvas is composed only while the pointer x is positive, matching
                // the header's null-index rule.
                if (mouseState.position?.x?.let { it > 0 } == true) {
                    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
                        // 鼠标悬浮的十字光标
                        drawCrosshair(this, sharedState, rsiState, mouseState, crosshairConfig)
                    }
                }
            }
        },
        axis = {
            RSIYAxisLabels(sharedState, rsiState, config, Modifier.fillMaxWidth())
            if (crosshairConfig.visible && !mouseState.isExited && mouseState.flag == "rsi") {
                // The label needs a positive pointer y, a plot canvas that has reported a non-zero
                // size, and a pointer within the chart height.
                mouseState.position?.takeIf { it.y > 0 }?.let { position ->
                    if (rsiState.canvasSize != Size.Zero && position.y <= sharedState.chartSize.height) {
                        // This is null when the pointer x maps outside the RSI data, and
                        // CrosshairRSILabel then draws nothing.
                        val displayData = findRsiDataAt(rsiState, sharedState, position)
                        CrosshairRSILabel(
                            rsiData = displayData,
                            yPosition = position.y,
                            modifier = Modifier.width(sharedState.scaleWidth.dp),
                        )
                    }
                }
            }
        },
    )
}

/**
 * Plots the three RSI polylines and the guide lines; each value maps to y = h - (v - min) / (max -
 * min) * h, so the visible minimum sits at the bottom edge and the maximum at the top.
 */
private fun drawRsiLines(
    drawScope: DrawScope,
    sharedState: ChartSharedState,
    rsiState: RsiIndicatorState,
    config: RSIIndicatorConfig,
    marketColorMode: MarketColorMode,
    textMeasurer: TextMeasurer
) {
    val rsiValues = rsiState.rsiValues
    if (rsiValues.isEmpty() || sharedState.indexRange.first >= sharedState.indexRange.last) return

    val h = drawScope.size.height
    val w = drawScope.size.width

    // The range covers only the visible index range; a zero or negative span returns here, before
    // any division by it.
    val rsiRange = rsiState.getRsiRange(rsiValues, sharedState.indexRange)
    val minVal = rsiRange.min.toDouble()
    val valueRange = rsiRange.max.toDouble() - minVal
    if (valueRange <= 0.0) return

    // Example: with range 0..100 and h = 200, the 20 guide lands at y = 200 - 0.2 * 200 = 160 and
    // the 80 guide at 40; the 50 guide gets the higher alpha, and guides outside the range fall
    // off the clipped canvas.
    listOf(20.0, 50.0, 80.0).forEach { threshold ->
        val y = h - (((threshold - minVal) / valueRange) * h).toFloat()
        drawScope.drawLine(
            color = Color.Gray.copy(alpha = if (threshold == 50.0) 0.14f else 0.10f),
            start = Offset(0f, y),
            end = Offset(w, y),
            strokeWidth = 1f
        )
    }

    // Candle centres are index * step + offset.x + width / 2; for example step 10, offset -95,
    // width 8 and index 12 give 120 - 95 + 4 = 29.
    val baseLineSize = sharedState.lineSize
    val baseOffsetX = sharedState.offset.x
    val rectWidth = baseLineSize.width
    val step = baseLineSize.totalExtent
    val halfWidth = rectWidth / 2

    val start = maxOf(0, sharedState.indexRange.first)
    // Because the loop uses until, indexRange.last acts as an exclusive bound, and it is also
    // capped at the RSI list size.
    val end = minOf(sharedState.indexRange.last, rsiValues.size)
    val gridStep = sharedState.gridStep

    val rsi1Path = Path()
    val rsi2Path = Path()
    val rsi3Path = Path()
    var hasPoint = false

    for (index in start until end) {
        // A positive gridStep keeps only indices divisible by it as vertices, which thins the
        // lines; zero or a negative value keeps every index.
        if (gridStep > 0 && index % gridStep != 0) continue
        val cx = index * step + baseOffsetX + halfWidth
        // Candles fully off screen are skipped, so each path starts at the first visible point.
        if (cx + rectWidth < 0 || cx > w) continue

        val item = rsiValues[index]
        val y1 = h - (((item.rsi1 - minVal) / valueRange) * h).toFloat()
        val y2 = h - (((item.rsi2 - minVal) / valueRange) * h).toFloat()
        val y3 = h - (((item.rsi3 - minVal) / valueRange) * h).toFloat()

        // The first kept point opens all three paths with moveTo and later points extend them with
        // lineTo, so the three paths share the same x vertices.
        if (!hasPoint) {
            rsi1Path.moveTo(cx, y1)
            rsi2Path.moveTo(cx, y2)
            rsi3Path.moveTo(cx, y3)
            hasPoint = true
        } else {
            rsi1Path.lineTo(cx, y1)
            rsi2Path.lineTo(cx, y2)
            rsi3Path.lineTo(cx, y3)
        }
    }

    // With no visible point the paths are empty and nothing is drawn.
    if (!hasPoint) return

    // Hidden lines are still built above but are not stroked.
    if (config.rsi1Visible) drawScope.drawPath(rsi1Path, config.rsi1LineColor, style = Stroke(config.rsi1LineWidth))
    if (config.rsi2Visible) drawScope.drawPath(rsi2Path, config.rsi2LineColor, style = Stroke(config.rsi2LineWidth))
    if (config.rsi3Visible) drawScope.drawPath(rsi3Path, config.rsi3LineColor, style = Stroke(config.rsi3LineWidth))

    // The cross labels reuse the same min and range, so they line up with the plotted lines.
    if (config.crossLabelVisible) {
        drawCrossLabels(
            drawScope = drawScope,
            sharedState = sharedState,
            rsiValues = rsiValues,
            minVal = minVal,
            valueRange = valueRange,
            colorMode = marketColorMode,
            textMeasurer = textMeasurer
        )
    }
}

/**
 * Labels each candle where RSI1 crosses RSI2, with an up-coloured box above the lines for a gold
 * cross and a down-coloured box below them for a death cross, kept inside the canvas.
 */
private fun drawCrossLabels(
    drawScope: DrawScope,
    sharedState: ChartSharedState,
    rsiValues: List<RSIData>,
    minVal: Double,
    valueRange: Double,
    colorMode: MarketColorMode,
    textMeasurer: TextMeasurer
) {
    // At least two values are needed because each test compares an index with the one before it.
    if (rsiValues.size < 2 || sharedState.indexRange.first >= sharedState.indexRange.last) return

    val baseLineSize = sharedState.lineSize
    val baseOffsetX = sharedState.offset.x
    val h = drawScope.size.height
    val w = drawScope.size.width

    // Starting at 1 keeps index - 1 a valid position in rsiValues.
    val start = maxOf(1, sharedState.indexRange.first)
    val end = minOf(sharedState.indexRange.last, rsiValues.size)
    val gridStep = sharedState.gridStep
    val labelStyle = TextStyle(
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
    // Both texts are measured once per call and reused for every label.
    val goldCrossText = textMeasurer.measure("金叉", labelStyle)
    val deathCrossText = textMeasurer.measure("死叉", labelStyle)

    for (index in start until end) {
        // The same gridStep thinning as the lines applies, but the comparison is still with index
        // - 1, so a crossing that completes on a skipped index gets no label.
        if (gridStep > 0 && index % gridStep != 0) continue

        val prev = rsiValues[index - 1]
        val curr = rsiValues[index]
        // A gold cross is RSI1 going from at or below RSI2 to strictly above it, and a death cross
        // is the mirror case; for example prev 45/50 and curr 52/50 is a gold cross.
        val isGoldCross = prev.rsi1 <= prev.rsi2 && curr.rsi1 > curr.rsi2
        val isDeathCross = prev.rsi1 >= prev.rsi2 && curr.rsi1 < curr.rsi2
        if (!isGoldCross && !isDeathCross) continue

        val color = if (isGoldCross) colorMode.up else colorMode.down
        val measuredText = if (isGoldCross) goldCrossText else deathCrossText
        val horizontalPadding = with(drawScope) { 4.dp.toPx() }
        val verticalPadding = with(drawScope) { 1.5.dp.toPx() }
        val verticalGap = with(drawScope) { 4.dp.toPx() }
        val labelWidth = measuredText.size.width + horizontalPadding * 2
        val labelHeight = measuredText.size.height + verticalPadding * 2
        val rawCenterX = index * baseLineSize.totalExtent + baseOffsetX + baseLineSize.width / 2
        if (rawCenterX + baseLineSize.width < 0 || rawCenterX > w) continue
        // The label is anchored at the midpoint of RSI1 and RSI2 on the crossing candle.
        val anchorValue = (curr.rsi1 + curr.rsi2) / 2.0
        val anchorY = h - (((anchorValue - minVal) / valueRange) * h).toFloat()
        // The label is centred on the candle but kept inside the canvas; coerceAtLeast(0f) keeps
        // the upper bound valid when the label is wider than the canvas.
        val left = (rawCenterX - labelWidth / 2).coerceIn(0f, (w - labelWidth).coerceAtLeast(0f))
        val maxTop = (h - labelHeight).coerceAtLeast(0f)
        // Example: anchorY 100, label height 16 and gap 4 give top 80 for a gold cross and 104 for
        // a death cross, both clamped into 0..h - labelHeight.
        val top = if (isGoldCross) {
            (anchorY - labelHeight - verticalGap).coerceIn(0f, maxTop)
        } else {
            (anchorY + verticalGap).coerceIn(0f, maxTop)
        }

        drawScope.drawRoundRect(
            color = color.copy(alpha = 0.86f),
            topLeft = Offset(left, top),
            size = Size(labelWidth, labelHeight),
            cornerRadius = with(drawScope) { CornerRadius(4.dp.toPx(), 4.dp.toPx()) }
        )
        drawScope.drawText(
            measuredText,
            topLeft = Offset(left + horizontalPadding, top + verticalPadding)
        )
    }
}

/**
 * Builds the header text: a title listing the three periods, then the value of each visible line
 * in that line's colour, formatted to two decimals.
 */
@Composable
private fun drawRSIInfo(config: RSIIndicatorConfig, rsiData: RSIData) {
    val text = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )
        ) {
            append("RSI (${config.rsi1Period},${config.rsi2Period},${config.rsi3Period})")
        }
        if (config.rsi1Visible) withStyle(SpanStyle(color = config.rsi1LineColor, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
            append(" RSI1:${TechnicalIndicators.formatNumber(rsiData.rsi1, 2)}")
        }
        if (config.rsi2Visible) withStyle(SpanStyle(color = config.rsi2LineColor, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
            append(" RSI2:${TechnicalIndicators.formatNumber(rsiData.rsi2, 2)}")
        }
        if (config.rsi3Visible) withStyle(SpanStyle(color = config.rsi3LineColor, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
            append(" RSI3:${TechnicalIndicators.formatNumber(rsiData.rsi3, 2)}")
        }
    }
    SecondaryIndicatorInfoText(text = text)
}

/**
 * Draws the shared crosshair only when it is enabled, then always draws a yellow vertical line
 * through the centre of the candle under the pointer.
 */
private fun drawCrosshair(
    drawScope: DrawScope,
    sharedState: ChartSharedState,
    rsiState: RsiIndicatorState,
    mouseState: ChartMouseState,
    crosshairConfig: CrosshairConfig
) {
    if (crosshairConfig.visible)  ChartOverlayPainter.drawCrosshair(drawScope, "rsi", mouseState, crosshairConfig)

    // A missing position falls back to x = 0.
    val mouseX = mouseState.position?.x ?: 0f

    val index = sharedState.xToIndex(mouseX)
    // Indices outside the RSI data draw no candle line.
    if (index < 0 || index >= rsiState.rsiValues.size) return

    val baseLineSize = sharedState.lineSize
    val baseOffsetX = sharedState.offset.x
    val rectWidth = baseLineSize.width
    // Here cx is the candle's left edge, so half the width is added to get lineX.
    val cx = index * baseLineSize.totalExtent + baseOffsetX

    if (cx + rectWidth < 0 || cx > drawScope.size.width) return

    val lineX = cx + rectWidth / 2
    drawScope.drawLine(
        color = Color.Yellow,
        start = Offset(lineX, 0f),
        end = Offset(lineX, drawScope.size.height),
        strokeWidth = with(drawScope) { 1.dp.toPx() }
    )
}

/**
 * Maps the pointer x to a candle index and returns that RSI entry, or null when the index falls
 * outside the data.
 */
private fun findRsiDataAt(
    rsiState: RsiIndicatorState,
    sharedState: ChartSharedState,
    position: Offset
): RSIData? {
    val index = sharedState.xToIndex(position.x)

    return if (index >= 0 && index < rsiState.rsiValues.size) {
        rsiState.rsiValues[index]
    } else {
        null
    }
}

/**
 * Shows only RSI1, formatted to two decimals, in a small box that follows the pointer y and sits
 * 5dp into the axis column; it shows nothing when the data is null.
 */
@Composable
private fun CrosshairRSILabel(
    rsiData: RSIData?,
    yPosition: Float,
    modifier: Modifier = Modifier
) {
    val data = rsiData ?: return
    val density = LocalDensity.current

    // 计算标签位置（保持在鼠标Y坐标）
    val labelOffsetY = with(density) { (yPosition - 20.dp.toPx()).toDp() } // 向上偏移20dp
    Box(
        modifier = modifier
            .offset(x = 5.dp, y = labelOffsetY)
            .background(
                MaterialTheme.colorScheme.secondaryContainer,
                RoundedCornerShape(3.dp)
            )
            .padding(horizontal = 4.dp, vertical = 1.dp)
    ) {
        MobileCompatibleText(
            text = TechnicalIndicators.formatNumber(data.rsi1, 2),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
        )
    }
}

/**
 * Spreads the labels evenly from the visible max at the top to the min at the bottom using min +
 * (max - min) * (1 - i / (levels - 1)); for example range 20..80 with 3 levels gives 80, 50, 20.
 */
@Composable
private fun RSIYAxisLabels(
    shared: ChartSharedState,
    state: RsiIndicatorState,
    config: RSIIndicatorConfig,
    modifier: Modifier = Modifier
) {
    val rsiRange = state.getRsiRange(state.rsiValues, shared.indexRange)

    // 生成Y轴标签
    val minVal2 = rsiRange.min.toDouble()
    val maxVal2 = rsiRange.max.toDouble()

    val shortHeight = AdaptiveWindowLocals.LocalShortHeight.current
    // The label count comes from pickPeriod, given the short-height flag, the configured count and
    // 3.
    val levels = pickPeriod(shortHeight, config.yAxisLabelCount, 3)
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        for (i in 0 until levels) {
            val value = minVal2 + (maxVal2 - minVal2) * (1- i.toDouble() / (levels - 1))
            MobileCompatibleText(
                text = TechnicalIndicators.formatNumber(value,2),
                modifier = Modifier.padding(horizontal = 2.dp),
                color = Color(0xFF8B949E),
                fontSize = 11.sp,
            )
        }
    }
}
