/*
 * Tap target for a segment-level pivot: only rect decides a hit, and expanded and the nullable
 * childIndex are carried for the handler.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 线段级 pivot 点的 hit-test。
 */
data class SegmentPivotCoordinate(
    val rect: Rect,
    val index: Int,
    val expanded: Boolean,
    val childIndex: Int?,
) : PrimaryChartCoordinate() {
    override fun contains(offset: Offset) = rect.contains(offset)
}
