/*
 * Tap target for an interval-nesting icon: only rect decides a hit, and index and the start and up
 * flags ride along.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 区间套图标的 hit-test。
 */
data class IntervalNestingIconCoordinate(
    val rect: Rect,
    val index: Int,
    val isStart: Boolean,
    val isUp: Boolean,
) : PrimaryChartCoordinate() {
    override fun contains(offset: Offset) = rect.contains(offset)
}
