/*
 * Builds short per-interval indicator texts and lays them out as a header strip above a chart.
 * buildIntervalIndicatorSummaries turns each interval with valid indices into a summary whose text
 * is either total volume or MACD area. IntervalIndicatorHeader asks ChartOverlayPainter for each
 * summary's horizontal bounds and emits the info content followed by one label per bounded
 * summary. Its measure policy then calls layoutIntervals to give each visible label an x and a
 * row, so labels never overlap the header or each other on one row. The measure policy depends on
 * child order: the info box first, then labels in the order of bounds.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.IntervalNesting
import app.chan.client.chart.model.MacdData
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.RangeTradingStatisticsUtil
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.ext.format.formatNumber as formatDecimal
import dzx.chan.client.ext.format.formatLargeNumber as formatVolume
import kotlin.math.roundToInt

fun buildIntervalIndicatorSummaries(
    marketData: List<MarketData>,
    intervals: List<IntervalNesting>,
    macdData: List<MacdData>? = null
): List<IntervalIndicatorSummary> = intervals.mapNotNull { interval ->
    val startIndex = interval.startIndex ?: return@mapNotNull null
    val endIndex = interval.endIndex ?: return@mapNotNull null
    // Intervals with a missing index or an index outside marketData are dropped rather than
    // clamped, so the result can be shorter than intervals.
    if (startIndex !in marketData.indices || endIndex !in marketData.indices) {
        return@mapNotNull null
    }
    val statistics = RangeTradingStatisticsUtil.calculateRangeStatistics(
        marketData,
        macdData ?: emptyList(),
        startIndex,
        endIndex
    )
    // With no MACD series the label shows total volume; otherwise it shows MACD area, chosen by
    // direction below.
    val text = if (macdData == null) {
        "总成交量：" + formatVolume(statistics.totalVolume, 2)
    } else {
        val startPrice = interval.startExtremePrice
        val endPrice = interval.endExtremePrice
        // The direction is only trusted when both extreme prices exist, are finite and differ. For
        // example, start 10 and end 12 shows only the red area; start 12 and end 10 shows only the
        // green area; equal prices show both.
        if (
            startPrice != null && endPrice != null &&
            startPrice.isFinite() && endPrice.isFinite() &&
            startPrice != endPrice
        ) {
            if (endPrice > startPrice) {
                "面积(上)：" + formatDecimal(statistics.macdRedArea, 2)
            } else {
                "面积(下)：" + formatDecimal(statistics.macdGreenArea, 2)
            }
        } else {
            "面积(上)：" + formatDecimal(statistics.macdRedArea, 2) +
                "，面积(下)：" + formatDecimal(statistics.macdGreenArea, 2)
        }
    }
    IntervalIndicatorSummary(interval, text)
}

@Composable
fun IntervalIndicatorHeader(
    shared: ChartSharedState,
    summaries: List<IntervalIndicatorSummary>,
    axisPosition: ChartAxisLabelPosition,
    reserveAxisSpace: Boolean,
    info: @Composable () -> Unit
) {
    // Summaries for which the painter returns no bounds are skipped. Each pair keeps the summary
    // with its (start, end) x positions, and label children are emitted in this same order.
    val bounds = summaries.mapNotNull { summary ->
        ChartOverlayPainter.intervalBounds(
            state = shared,
            startIndex = summary.interval.startIndex,
            endIndex = summary.interval.endIndex
        )?.let { summary to it }
    }
    // The policy is rebuilt whenever shared, axisPosition, reserveAxisSpace or the bounds list
    // (compared by equality) changes.
    val measurePolicy = remember(shared, axisPosition, reserveAxisSpace, bounds) {
        MeasurePolicy { measurables, constraints ->
            val rightPadding = if (
                reserveAxisSpace &&
                axisPosition == ChartAxisLabelPosition.RIGHT_OUTSIDE
            ) {
                // scaleWidth is treated as dp and converted to pixels, so that room for the
                // right-outside axis labels is kept free.
                shared.scaleWidth.dp.roundToPx()
            } else {
                0
            }
            val availableWidth = (constraints.maxWidth - rightPadding).coerceAtLeast(0)
            // Children get a loose width limit and unbounded height, so each one measures at its
            // natural single-line size.
            val childConstraints = Constraints(maxWidth = availableWidth)
            val headerPlaceable = measurables.first().measure(childConstraints)
            // Only labels whose bounds overlap the range 0 to availableWidth are measured and
            // placed. Off-screen label children are never measured.
            val visibleIndices = bounds.indices.filter { index ->
                val (start, end) = bounds[index].second
                end >= 0f && start <= availableWidth
            }
            // The offset by 1 skips child 0, which is the info box, so bounds[index] matches
            // measurables[index + 1].
            val intervalPlaceables = visibleIndices.map { index ->
                measurables[index + 1].measure(childConstraints)
            }
            val slots = layoutIntervals(
                headerWidth = headerPlaceable.width,
                availableWidth = availableWidth,
                preferredX = visibleIndices.map { index -> bounds[index].second.first },
                widths = intervalPlaceables.map { placeable -> placeable.width },
                gap = 4.dp.roundToPx()
            )
            val rowHeight = maxOf(
                headerPlaceable.height,
                intervalPlaceables.maxOfOrNull { placeable -> placeable.height } ?: 0
            )
            // Row indices start at 0, so the total height is rowHeight times (highest row + 1).
            // With no labels there is one row.
            val rowCount = slots.maxOfOrNull { slot -> slot.row } ?: 0
            layout(
                width = constraints.maxWidth,
                height = constraints.constrainHeight(rowHeight * (rowCount + 1))
            ) {
                // The header always sits in row 0 and is centred vertically within the shared row
                // height.
                headerPlaceable.placeRelative(0, (rowHeight - headerPlaceable.height) / 2)
                intervalPlaceables.forEachIndexed { index, placeable ->
                    val slot = slots[index]
                    placeable.place(
                        x = slot.x,
                        y = slot.row * rowHeight + (rowHeight - placeable.height) / 2
                    )
                }
            }
        }
    }
    Layout(
        content = {
            Box(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            ) {
                info()
            }
            bounds.forEach { (summary, _) ->
                Box(
                    modifier = Modifier
                        .background(Color(0xFF5B5CE2).copy(alpha = 0.10f))
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 2.dp, vertical = 1.dp)
                ) {
                    MobileCompatibleText(
                        text = summary.text,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 11.sp,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measurePolicy
    )
}

/**
 * Places labels from left to right by their preferred x; each label goes into the first row
 * whose previous label ends at least [gap] before it, otherwise into a new row.
 */
fun layoutIntervals(
    headerWidth: Int,
    availableWidth: Int,
    preferredX: List<Float>,
    widths: List<Int>,
    gap: Int
): List<IntervalLayoutSlot> {
    // Row 0 starts out occupied up to the header's width, so a label that begins before
    // headerWidth + gap falls into a later row.
    val rowEnds = mutableListOf(headerWidth)
    // Results are stored by input index, not by sorted order, so slots[i] lines up with widths[i]
    // for the caller.
    val result = MutableList(widths.size) { IntervalLayoutSlot(0, 0) }
    preferredX.indices.sortedBy { index -> preferredX[index] }.forEach { index ->
        val maxX = (availableWidth - widths[index]).coerceAtLeast(0)
        // The x is clamped so the label fits in the width. With availableWidth 300, width 80 and
        // preferred 260, maxX is 220 and x becomes 220.
        val x = preferredX[index].roundToInt().coerceIn(0, maxX)
        // For example, with rowEnds [100] and gap 4, x = 104 fits in row 0, while x = 103 opens
        // row 1.
        val row = rowEnds.indexOfFirst { rowEnd -> x >= rowEnd + gap }.let { found ->
            if (found >= 0) found else rowEnds.size
        }
        if (row == rowEnds.size) {
            // The 0 placed for a new row is only temporary, because the next line overwrites it
            // with this label's end.
            rowEnds += 0
        }
        rowEnds[row] = x + widths[index]
        result[index] = IntervalLayoutSlot(x, row)
    }
    return result
}

/**
 * Stores a label's left position in pixels and its zero-based row, which the caller multiplies by
 * the row height.
 */
data class IntervalLayoutSlot(val x: Int, val row: Int)
