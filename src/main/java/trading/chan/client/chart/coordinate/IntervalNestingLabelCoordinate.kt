/*
 * Tap target for an interval-nesting level label: only rect decides a hit, and it carries its
 * index.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 区间套层级标签的 hit-test。
 */
data class IntervalNestingLabelCoordinate(
    val rect: Rect,
    val index: Int,
) : PrimaryChartCoordinate() {
    override fun contains(offset: Offset) = rect.contains(offset)
}
