/*
 * Draws the time axis under a candle chart and a floating time tag at the pointer. TimeIndicator
 * reads ChartSharedState for readiness, markets, visible index range, sizes and scroll offset, and
 * reads ChartMouseState for the pointer, then lays out a weighted axis column plus an optional
 * blank strip. TimeBar either spreads seven evenly spaced labels across a Row or, on short-height
 * windows, hands off to AdaptiveMobileTimeBar. That variant measures labels, positions them
 * through TimeAxisLayout and paints them on a Canvas. Both paths shorten each label against an
 * earlier one so that repeated date or year parts are dropped.
 */
package dzx.chan.client.chart.indicator.time

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.chart.model.ChartInteractionListener
import app.chan.client.chart.model.ChartMouseState
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.drawText
import app.chan.client.util.SessionStore
import dzx.chan.client.window.AdaptiveWindowLocals
import kotlin.math.ceil

@Composable
fun TimeIndicator(
    sharedState: ChartSharedState,
    mouseState: ChartMouseState,
    event: ChartInteractionListener? = object : ChartInteractionListener {},
    reserveAxisSpace: Boolean = true,
    modifier: Modifier = Modifier
) {
    val isLarge = AdaptiveWindowLocals.isLargeScreen(
        SessionStore.host.platformType,
        AdaptiveWindowLocals.LocalShortHeight.current
    )
    // The gesture handlers below are installed with pointerInput(Unit), which does not restart
    // when the listener changes, so they receive this State and read its current value. A null
    // listener is replaced by an empty object listener.
    val currentEvent = rememberUpdatedState(event ?: object : ChartInteractionListener {})

    // 数据未就绪时显示加载中
    if (!sharedState.isReady) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            MobileCompatibleText("Loading ......", fontSize = 14.sp)
        }
        return
    }

    // With no market rows nothing is emitted at all, not even the reserved strip.
    val markets = sharedState.markets
    if (markets.isEmpty()) return

    Row(
        modifier = modifier.fillMaxSize().clipToBounds(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // TimeBar 铺满绘图区域；非大屏时在时间轴上处理指针手势。
            val axisMod = if (isLarge)
                Modifier.weight(1f)
            else
                Modifier.weight(1f)
                    .pointerInput(Unit, remember(currentEvent) { ChartGestureHandler(currentEvent) })
                    .pointerInput(Unit) { awaitPointerEventScope { with(ScrollPointerEventLoop(currentEvent)) { invokeScoped() } } }

            Box(
                modifier = axisMod,
                contentAlignment = Alignment.TopStart
            ) {
                TimeBar(sharedState, modifier = Modifier.fillMaxSize())

                // 动态时间标签
                mouseState.position?.let { pos ->
                    if (sharedState.chartSize != Size.Zero) {
                        // The pointer x is mapped to a candle index through the shared state. It
                        // can fall left of the first row or past the last one, so the tag is drawn
                        // only for indices inside markets.
                        val touchIndex = sharedState.xToIndex(pos.x)
                        if (touchIndex >= 0 && touchIndex < markets.size) {
                            val dataItem = markets[touchIndex]
                            DynamicTimeLabel(
                                dataItem.time,
                                pos.x,
                                modifier = Modifier.fillMaxHeight()
                            )
                        }
                    }
                }
            }
        }
        
        // A blank column of scaleWidth, read as dp, takes its width out of the row, so the
        // weighted axis column ends before that strip.
        if (reserveAxisSpace) {
            Box(
                modifier = Modifier.width(sharedState.scaleWidth.dp)
            ) {}
        }
    }
}

@Composable
private fun TimeBar(
    sharedState: ChartSharedState,
    modifier: Modifier = Modifier
) {
    // Short-height windows use the Canvas-based layout instead of the Row below.
    if (AdaptiveWindowLocals.LocalShortHeight.current) {
        AdaptiveMobileTimeBar(sharedState, modifier)
        return
    }

    val density = LocalDensity.current
    val chartWidth = sharedState.chartSize.width
    
    // 尺寸未初始化时不绘制
    if (chartWidth == 0f) return

    val indexRange = sharedState.indexRange
    // realN is last minus first, so the range is treated as end-exclusive. With fewer than six
    // candles the axis draws no labels.
    val realN = indexRange.last - indexRange.first
    if (realN < 6) return
    val maxVisibleIndex = realN
    
    val markets = sharedState.markets

    // --- 拖尾填充逻辑 ---
    val chartWidthDp = with(density) { chartWidth.toDp() }

    // 1. K线铺满 K 区后的真实总宽度。
    val fullLineWidthDp = with(density) { (sharedState.lineSize.totalExtent * realN).toDp() }

    // Both paddings are in dp so they can go straight into the Row padding. The full candle width
    // is totalExtent in pixels multiplied by realN, converted afterwards.
    val leftFillingDp: Dp
    val rightFillingDp: Dp
    // Only when the candles don't fill the chart is the row padded. Example at density 1: chart
    // 400dp, candles 300dp, offset.x 40 gives 40dp on the left and 60dp on the right.
    if (fullLineWidthDp < chartWidthDp) {
        // 2. 拖尾留白 = 静止时应有的总留白 - 用户手动平移量
        val dragLagDp = maxOf(0.dp, chartWidthDp - fullLineWidthDp)
        // Only a positive offset.x becomes left padding. The right side takes whatever remains of
        // the static gap, floored at zero.
        leftFillingDp = if (sharedState.offset.x > 0f) {
            with(density) { sharedState.offset.x.toDp() }
        } else {
            0.dp
        }
        rightFillingDp = maxOf(0.dp, dragLagDp - leftFillingDp)
    } else {
        leftFillingDp = 0.dp
        rightFillingDp = 0.dp
    }

    // Seven labels, i from 0 to 6, sit at multiples of realN / 6. For example, first 100 and last
    // 160 give 10 candles per slot.
    val timeSlotCount = 6
    val linePerTime = maxVisibleIndex * 1.0 / timeSlotCount
    // These hold the previous label's date and year parts, so each label can drop what repeats
    // from its left neighbour.
    var lastDate = ""
    var lastYear = ""
    
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // 使用 Row 和 SpaceBetween 确保标签均匀分布在时间轴上
        Row(
            modifier = Modifier
                .padding(start = leftFillingDp, end = rightFillingDp)
                .fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            for (i in 0..timeSlotCount) {
                val actualLineIndex = (indexRange.first + linePerTime * i).toInt()
                // The index is moved one past the slot start and clamped into first..last-1. With
                // the numbers above, i = 0 reads row 101, and i = 6 would read 161 but is clamped
                // to 159.
                val displayIndex = (actualLineIndex + 1).coerceIn(indexRange.first, indexRange.last - 1)
                val timeStr = markets[displayIndex].time
                
                // The first ten characters are taken as the date part and the first four as the
                // year part. Shorter strings fall back to the whole string or an empty year.
                val displayTime = if (timeStr.length >= 10) timeStr.substring(0, 10) else timeStr
                val year = if (timeStr.length >= 4) timeStr.substring(0, 4) else ""
                
                val timeText = formatTimeLabel(timeStr, displayTime, year, lastDate, lastYear)
                
                lastDate = displayTime
                lastYear = year
                
                // 首尾以外的标签按文本长度向右偏移
                val dynamicEndOffset = if (i != 0 && i != timeSlotCount) {
                    (1.2 * timeText.length).dp
                } else 0.dp

                // A 5-character interior label is shifted 6dp right.
                Box(
                    modifier = Modifier.offset(x = dynamicEndOffset),
                    contentAlignment = Alignment.TopStart
                ) {
                    MobileCompatibleText(
                        timeText,
                        color = Color(0xFF8B949E),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

/**
 * Places labels in pixels against the candles actually on screen rather than against the whole
 * index range.
 */
@Composable
private fun AdaptiveMobileTimeBar(sharedState: ChartSharedState, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
    val lineWidth = sharedState.lineSize.totalExtent
    // totalExtent is the horizontal step per candle and divides the scroll offset below, so a zero
    // or negative step draws nothing.
    if (lineWidth <= 0f) return

    val indexRange = sharedState.indexRange
    val markets = sharedState.markets
    val scrollOffset = sharedState.offset.x
    val candleBodyHalf = sharedState.lineSize.width / 2
    // This finds the first candle whose centre, index * lineWidth + offset.x + half body width, is
    // at x >= 0. For example, offset -250, half width 5 and step 20 give ceil(12.25) = 13; candle
    // 13 centres at 15 while candle 12 centres at -5.
    val firstVisibleRawIndex = ceil((-scrollOffset - candleBodyHalf) / lineWidth).toInt()
    val firstVisibleIndex = maxOf(indexRange.first, firstVisibleRawIndex, 0)
    // The last index is clamped to both the exclusive range end and the list bounds, and an empty
    // window returns without drawing.
    val lastVisibleIndex = minOf(indexRange.last - 1, markets.lastIndex)
    if (lastVisibleIndex < firstVisibleIndex) return

    // 只标记屏幕中所有可见数据的开头、结尾和中间
    val ticks = (0..6)
        .map { firstVisibleIndex + (lastVisibleIndex - firstVisibleIndex) * it / 6 }
        .distinct()
    // Integer division spreads seven ticks across the window and distinct removes repeats; first
    // 13 and last 16 give 13,13,14,14,15,15,16, reduced to 13..16. Every label is formatted
    // against the first visible time rather than its neighbour, and the first label is forced to
    // full form.
    val firstTime = markets[firstVisibleIndex].time
    val labels = ticks.map { index ->
        val label = TimeAxisLayout.formatTimeLabel(
            current = markets[index].time,
            previous = firstTime,
            forceFull = index == firstVisibleIndex
        )
        // anchor is the candle centre in canvas pixels and width is the measured label width;
        // TimeAxisLayout uses both to place the label.
        TimeAxisLabel(
            text = label,
            anchor = index * lineWidth + scrollOffset + candleBodyHalf,
            width = measurer.measure(label, labelStyle).size.width.toFloat()
        )
    }

    Canvas(modifier = modifier) {
        drawTimeLabels(labels, measurer, labelStyle, this)
    }
}

/**
 * Shortens a label against its left neighbour. On the same date it keeps only the text after the
 * first ten characters, trimmed; on the same year it drops the first five characters; otherwise it
 * keeps the full string. A blank result, such as only spaces after the date part, falls back to
 * the full string.
 */
private fun formatTimeLabel(
    time: String,
    date: String,
    year: String,
    prevDate: String,
    prevYear: String
): String {
    val label = when {
        date == prevDate -> if (time.length > 10) time.substring(10).trim() else time
        year == prevYear -> if (time.length > 5) time.substring(5) else time
        else -> time
    }
    return label.ifBlank { time }
}

/**
 * This is the tag for the time under the pointer. It is moved left of xPosition by 3.5dp per
 * character, so a 16-character time starts 56dp before the pointer. The shift is computed in
 * pixels and converted back to dp for offset.
 */
@Composable
private fun DynamicTimeLabel(
    time: String, 
    xPosition: Float,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val lengthOffset = with(density) {
        val fontSizeDp = 3.5
        xPosition - time.length * fontSizeDp.dp.toPx()
    }
    
    Box(
        modifier = modifier
            .offset(x = with(density) { lengthOffset.toDp() })
            .background(
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 1f)
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        MobileCompatibleText(
            text = time,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontSize = 11.sp
        )
    }
}

/**
 * Passes the labels, the canvas width and a 12dp minimum gap to TimeAxisLayout.layoutLabels. It
 * then measures each returned label again and draws it at its left edge, centred vertically in the
 * canvas.
 */
private fun drawTimeLabels(
    labels: List<TimeAxisLabel>,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    scope: DrawScope
) {
    TimeAxisLayout.layoutLabels(labels, scope.size.width, minGap = scope.run { 12.dp.toPx() })
        .forEach { label ->
            val layout = measurer.measure(label.text, labelStyle)
            scope.drawText(
                layout,
                topLeft = Offset(label.left, (scope.size.height - layout.size.height) / 2f)
            )
        }
}
