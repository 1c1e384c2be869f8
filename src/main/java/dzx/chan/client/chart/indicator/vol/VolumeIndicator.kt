/*
 * Draws a volume sub-chart in Compose with three parts: a header that shows the pointed bar's
 * volume and moving averages, a canvas with volume bars colored by candle direction plus optional
 * MA lines, segment bands and a crosshair highlight, and an axis column with scale labels and a
 * crosshair volume label. VolumeIndicator takes index range, bar geometry and x-to-index mapping
 * from ChartSharedState, and takes markets, volume range and MA values from the remembered
 * VolumeIndicatorState. Every helper scales volume against vis.volumeRange(indexRange).max, so
 * bars, lines, labels and highlight share one vertical scale. The canvas stores its size in
 * vis.size, and the axis label waits until that size is set.
 */
package dzx.chan.client.chart.indicator.vol

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.MarketColorMode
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
import app.chan.client.chart.model.MarketData
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.ext.format.formatLargeNumber
import dzx.chan.client.window.AdaptiveWindowLocals.LocalShortHeight as LocalWindowProfile
import dzx.chan.client.window.AdaptiveWindowLocals.isLargeScreen
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.util.SessionStore

/**
 * 成交量指标 (Volume Indicator)
 *
 * 副图，逐根渲染成交量柱状图并绘制均量线，
 * 可显示成交量刻度标签和十字线成交量标签。
 */
@Suppress("unused")
@Composable
fun VolumeIndicator(
    sharedState: ChartSharedState,
    warmupMarkets: List<MarketData> = emptyList(),
    mouseState: ChartMouseState,
    crosshairConfig: CrosshairConfig,
    axisLabelPosition: ChartAxisLabelPosition = ChartAxisLabelPosition.RIGHT_OUTSIDE,
    axisLabelVisible: Boolean = true,
    reserveAxisSpace: Boolean = axisLabelVisible,
    marketColorMode: MarketColorMode = MarketColorMode.RED_UP,
    config: VolumeIndicatorConfig = VolumeIndicatorConfig(),
    onConfigClick: () -> Unit = remember { {} },
    event: ChartInteractionListener = object : ChartInteractionListener {
    },
    modifier: Modifier = Modifier
) {
    // screenSize holds the isLargeScreen result; when it is true the chart box gets no gesture
    // handlers.
    val platformType = SessionStore.host.platformType
    val profile = LocalWindowProfile.current
    val screenSize = isLargeScreen(platformType, profile)

    // Until the shared state is ready, only a centered loading text is shown, and the function
    // returns before any of the state below is created.
    if (!sharedState.isReady) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            @Suppress("DEPRECATION")
            MobileCompatibleText(text = "Loading ......", fontSize = 14.sp)
        }
        return
    }
    // vis supplies the markets used for indexing, header values and drawing; its markets list, not
    // sharedState.markets, bounds the selected index.
    val vis = rememberVolumeIndicatorState(sharedState.securityType, sharedState.klineFreq, sharedState.markets, warmupMarkets)
    // The gesture handlers are installed with pointerInput(Unit), which never restarts, so they
    // read callbacks through these updated-state holders to always reach the latest lambdas.
    val onInfoCb = rememberUpdatedState(onConfigClick)
    val onEvtCb = rememberUpdatedState(event)

    val offset = mouseState.position

    // Only a pointer with positive x maps to a bar index; no position or x <= 0 gives null.
    val selectedIndex = offset?.let { if (it.x > 0f) sharedState.xToIndex(it.x) else null }
    val selectedIndexCand = clampIndex(vis.markets.size, selectedIndex)
    // A null info makes the header show only the bare VOL label.
    val info = selectedIndexCand

    // Summaries are rebuilt only when the markets or intervalNestings values change.
    val intervalItems = remember(sharedState.markets, sharedState.intervalNestings) {
        buildIntervalIndicatorSummaries(
            sharedState.markets,
            sharedState.intervalNestings
        )
    }

    // Arguments are positional: label position, axis width, label visibility, space reservation,
    // modifier, a flag, then the header slot, the chart slot and the trailing axis-label slot.
    SecondaryIndicatorLayout(
        axisLabelPosition,
        sharedState.scaleWidth.dp,
        axisLabelVisible,
        reserveAxisSpace,
        modifier,
        true,
        {
            IntervalIndicatorHeader(sharedState, intervalItems, axisLabelPosition, reserveAxisSpace) {
                if (info != null) {
                    renderVolumeInfo(info, vis, vis.markets[info], marketColorMode, config)
                } else {
                    // Empty info bar with just the "VOL" label
                    SecondaryIndicatorInfoText(buildAnnotatedString { append("VOL") })
                }
            }
        },
        {
            Box(
                modifier = if (screenSize) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit, TransformGestureHandler(onEvtCb))
                        .pointerInput(Unit, TapGestureHandler(onEvtCb))
                        .pointerInput(Unit, DragGestureHandler(onEvtCb))
                }
            ) {
                Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
                    // Stores the canvas size so the axis slot can convert pointer y to volume;
                    // vis.size stays Size.Zero until this canvas first draws.
                    vis.size = size
                    val (start, end) = sharedState.indexRange
                    // Bars and MA lines need data and a non-empty index range, while segment bands
                    // below are drawn whenever nestings exist.
                    if (sharedState.markets.isNotEmpty() && start < end) {
                        drawVolumeBars(sharedState, vis, marketColorMode)
                        if (config.maVisible) {
                            renderMovingAverages(this, sharedState, vis, config)
                        }
                    }
                    if (sharedState.intervalNestings.isNotEmpty()) {
                        ChartOverlayPainter.drawSegmentBands(this, sharedState)
                    }
                }
                // The button receives whether the mouse flag is "vol", together with the latest
                // config callback.
                SecondaryIndicatorConfigButton("vol" == mouseState.flag, onInfoCb)
                val pos = mouseState.position
                // The crosshair canvas comes after the main canvas and the button, so it paints on
                // top of them.
                if (pos != null && pos.x > 0f) {
                    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
                        renderCrosshairVolume(this, sharedState, mouseState, vis, mouseState.position, crosshairConfig)
                    }
                }
            }
        },
    ) {
        // Axis-label slot: the scale column comes first, then the crosshair volume label over it.
        if (config.showVolumeScale) {
            renderVolumeScaleBar(sharedState, vis, config, Modifier)
        }
        // The label needs a visible crosshair, a pointer that has not exited, and the "vol" flag.
        if (crosshairConfig.visible && !mouseState.isExited && "vol" == mouseState.flag) {
            val pos = mouseState.position
            if (pos != null && vis.size != Size.Zero) {
                // Pointer y must lie in (0, chartSize.height], or no label is shown.
                if (pos.y > 0f && pos.y <= sharedState.chartSize.height) {
                    val range = vis.volumeRange(sharedState.indexRange)
                    // Converts pointer y to a volume between 0 and the visible maximum, the same
                    // range the bars use.
                    val volume = vis.pixelToVolume(
                        pos.y,
                        0L,
                        range.max,
                    )
                    renderCrosshairVolumeLabel(
                        volume = volume,
                        yPosition = pos.y,
                        modifier = Modifier.width(sharedState.scaleWidth.dp)
                    )
                }
            }
        }
    }
}

/**
 * Composable: Render scale bar
 */
@Composable
private fun renderVolumeScaleBar(
    state: ChartSharedState,
    vis: VolumeIndicatorState,
    config: VolumeIndicatorConfig,
    modifier: Modifier = Modifier
) {
    val range = vis.volumeRange(state.indexRange)
    // Number of scale labels, chosen by pickPeriod from the window profile, the configured steps
    // and 3.
    val scaleSteps = pickPeriod(LocalWindowProfile.current, config.volumeScaleSteps, 3)

    Column(
        modifier = modifier
            .padding(horizontal = config.volumeScalePadding.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Labels run from the maximum at the top down to zero, spaced with SpaceBetween; with 3
        // steps and max 1,000,000 they read 1,000,000, 500,000 and 0.
        for (i in 0 until scaleSteps) {
            val ratio = i.toFloat() / (scaleSteps - 1)
            val volume = (range.max.toFloat() * (1f - ratio)).toLong()
            MobileCompatibleText(
                text = formatLargeNumber(volume, 2),
                color = Color(0xFF8B949E),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * DrawScope: Render volume bars, grouped by up / down / flat
 */
private fun DrawScope.drawVolumeBars(state: ChartSharedState, vis: VolumeIndicatorState, colorMode: MarketColorMode) {
    val markets = vis.markets
    if (markets.isEmpty()) return
    val (start, end) = state.indexRange
    // An empty index range draws nothing.
    if (start >= end) return

    val canvasHeight = size.height
    val range = vis.volumeRange(state.indexRange)
    val ls = state.lineSize
    val barSpacing = ls.totalExtent
    val startX = state.offset.x
    val barWidth = ls.width
    val halfWidth = barWidth / 2f
    val di = state.gridStep
    val maxVolume = range.max.toLong()
    // A non-positive maximum returns before its reciprocal is taken.
    if (maxVolume <= 0L) return
    val scale = 1f / maxVolume

    // Bars are batched into one path per direction, so at most three drawPath calls are made; the
    // flags skip paths with no bars.
    val upPath = Path()
    val downPath = Path()
    val flatPath = Path()
    var hasUp = false
    var hasDown = false
    var hasFlat = false

    // The end is clamped to the market count, so the range may go past the data without
    // overrunning the list.
    val end2 = minOf(end, markets.size)
    for (i in start until end2) {
        // With a positive gridStep only every di-th bar is drawn; with di = 3 that is indices 0,
        // 3, 6 and so on.
        if (di > 0 && i % di != 0) continue
        val x = i * barSpacing + startX
        // Bars wholly left of the canvas, or starting past its right edge, are skipped.
        if (x + barWidth < 0f) continue
        if (x > size.width) continue

        val market = markets[i]
        // Height is the share of the visible maximum; volume 500, max 1000 and height 200 give
        // barHeight 100 and top 100.
        val barHeight = market.volume.toFloat() * scale * canvasHeight
        val top = canvasHeight - barHeight
        val cx = x + halfWidth
        // Direction comes from close against open; equal prices go to the flat path.
        when {
            market.close > market.open -> {
                hasUp = true
                // Each bar is a vertical segment from the bottom to its top through the slot
                // center; drawn with a stroke as wide as the bar and a butt cap, it fills the bar
                // exactly.
                upPath.moveTo(cx, canvasHeight); upPath.lineTo(cx, top)
            }
            market.close < market.open -> {
                hasDown = true
                downPath.moveTo(cx, canvasHeight); downPath.lineTo(cx, top)
            }
            else -> {
                hasFlat = true
                flatPath.moveTo(cx, canvasHeight); flatPath.lineTo(cx, top)
            }
        }
    }
    val stroke = Stroke(width = barWidth, cap = StrokeCap.Butt)
    // Bars use the mode's up, down and flat colors at 0.8 alpha.
    if (hasUp) drawPath(upPath, colorMode.up.copy(alpha = 0.8f), style = stroke)
    if (hasDown) drawPath(downPath, colorMode.down.copy(alpha = 0.8f), style = stroke)
    if (hasFlat) drawPath(flatPath, colorMode.flat.copy(alpha = 0.8f), style = stroke)
}

/**
 * Composable: Render header info
 */
@Composable
private fun renderVolumeInfo(
    index: Int,
    vis: VolumeIndicatorState,
    markets: MarketData,
    colorMode: MarketColorMode,
    config: VolumeIndicatorConfig
) {
    val infoText = buildAnnotatedString {
        withStyle(style = SpanStyle(color = MaterialTheme.colorScheme.onBackground)) {
            append("VOL")
        }
        // The volume text is colored by the bar's change through the color mode.
        val color = colorMode.getColor(markets.change)
        withStyle(style = SpanStyle(color = color, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
            append(" 成交量:${markets.formatVolume(vis.freq)}")
        }
        if (config.maVisible) {
            for (ma in config.maConfigList) {
                if (ma.visible) {
                    val values = vis.getMa(ma)
                    // An MA value is shown only if its series reaches this index; it is truncated
                    // to Long before formatting.
                    if (index < values.size) {
                        withStyle(style = SpanStyle(color = ma.color, fontSize = MaterialTheme.typography.bodySmall.fontSize)) {
                            val value = values[index].toLong()
                            append(" MA${ma.period}:${formatLargeNumber(value, 2)}")
                        }
                    }
                }
            }
        }
    }

    SecondaryIndicatorInfoText(infoText)
}

/**
 * Composable: Render crosshair label
 */
@Composable
private fun renderCrosshairVolumeLabel(
    volume: Long,
    yPosition: Float,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .offset(
                x = 5.dp,
                y = with(density) { (yPosition - 8.dp.toPx()).toDp() }
            )
            .background(
                color = MaterialTheme.colorScheme.secondaryContainer,
                shape = RoundedCornerShape(3.dp)
            )
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart
    ) {
        MobileCompatibleText(
            text = formatLargeNumber(volume, 2),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp
        )
    }
}

/**
 * DrawScope: Render crosshair
 */
private fun renderCrosshairVolume(
    scope: DrawScope,
    state: ChartSharedState,
    mouseState: ChartMouseState,
    vis: VolumeIndicatorState,
    offset: Offset?,
    config: CrosshairConfig
) {
    // The crosshair lines depend on config.visible, but the bar highlight below is drawn either
    // way.
    if (config.visible) {
        ChartOverlayPainter.drawCrosshair(scope, "vol", mouseState, config)
    }

    // Without a position, x falls back to 0 and maps to whatever index xToIndex gives for it.
    val mouseX = mouseState.position?.x ?: 0f
    val index = state.xToIndex(mouseX)
    // An index outside vis.markets draws no highlight.
    if (index < 0 || index >= vis.markets.size) return

    val markets = vis.markets[index]
    val range = vis.volumeRange(state.indexRange)
    // Left edge of the slot, found the same way drawVolumeBars places a bar.
    val barX = index * state.lineSize.totalExtent + state.offset.x
    // Top and height use the same scale as the bars; volume 250, max 1000 and height 200 give barY
    // 150 and barHeight 50.
    val barY = scope.size.height * (1 - (markets.volume.toFloat() / range.max.toFloat()))
    val barHeight = markets.volume.toFloat() / range.max.toFloat() * scope.size.height

    // A yellow outline 1px outside the bar on every side, with a stroke of 2dp converted to
    // pixels.
    scope.drawRect(
        color = Color.Yellow,
        topLeft = Offset(barX - 1, barY - 1),
        size = Size(state.lineSize.width + 2, barHeight + 2),
        style = Stroke(width = scope.density * 2)
    )
}

/**
 * DrawScope: Render moving average lines
 */
private fun renderMovingAverages(
    scope: DrawScope,
    state: ChartSharedState,
    vis: VolumeIndicatorState,
    config: VolumeIndicatorConfig
) {
    val markets = vis.markets
    if (markets.isEmpty()) return

    val (start, end) = state.indexRange
    if (start >= end) return

    val canvasHeight = scope.size.height
    val barSpacing = state.lineSize.totalExtent
    // Adding half the bar width puts MA points at bar centers, matching the cx used for bars.
    val startX = state.offset.x + state.lineSize.width / 2
    val di = state.gridStep

    val range = vis.volumeRange(state.indexRange)
    val maxVolume = range.max.toLong()
    val scale = 1f / maxVolume

    // Each visible MA with a non-empty series becomes one separate path in its own color and
    // width.
    for (ma in config.maConfigList) {
        if (!ma.visible) continue
        val values = vis.getMa(ma)
        if (values.isEmpty()) continue
        val path = Path()
        var started = false

        for (i in start until minOf(end, markets.size)) {
            // The same gridStep thinning as the bars keeps points lined up with drawn bars.
            if (di > 0 && i % di != 0) continue
            val x = i * barSpacing + startX
            // Points outside the canvas are skipped, and the path joins the remaining points
            // across the gap.
            if (x < 0 || x > scope.size.width) continue

            val value = values[i].toLong()
            // A zero MA value adds no point, so the line bridges from the previous point to the
            // next one.
            if (value == 0L) continue

            val volume = (value * 1f * scale)
            // Same mapping as the bars: MA 500 with max 1000 and height 200 plots at y 100.
            val y = canvasHeight - (volume * canvasHeight)

            // The first kept point starts the path, and later points extend it; a line with no
            // points is not drawn.
            if (!started) {
                path.moveTo(x, y)
                started = true
            } else {
                path.lineTo(x, y)
            }
        }

        if (started) {
            scope.drawPath(path, ma.color, style = Stroke(width = ma.lineWidth))
        }
    }
}
