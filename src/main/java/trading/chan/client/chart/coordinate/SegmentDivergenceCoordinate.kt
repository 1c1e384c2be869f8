/*
 * Tap target for a segment-level divergence point with a wide hit area: the rect, a disc around
 * the marker, and a band along the leader line, checked in that order and stopping at the first
 * hit.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import chan.kernel.SegmentDivergencePoint

/**
 * 线段级背驰点的点击命中坐标：命中 rect、引导线首点附近（2 倍标记半径内）
 * 或引导线各段（标记半径内）均算命中。
 */
data class SegmentDivergenceCoordinate(
    val rect: Rect,
    val point: SegmentDivergencePoint,
    /** 引导线点序列；点击命中按段判定。 */
    val leaderPoints: List<Offset>,
    val markerRadius: Float,
) : PrimaryChartCoordinate() {

    /** 引导线首点（标记中心） */
    val underlyingMarker: Offset
        get() = leaderPoints.first()

    override fun contains(offset: Offset): Boolean {
        if (rect.contains(offset)) return true
        // The marker disc has radius 2 × markerRadius. Once rect misses, first() needs
        // leaderPoints to be non-empty.
        if ((offset - underlyingMarker).getDistance() <= markerRadius * 2f) return true
        for (i in 1 until leaderPoints.size) {
            val a = leaderPoints[i - 1]
            val b = leaderPoints[i]
            val seg = b - a
            val segLenSq = seg.x * seg.x + seg.y * seg.y
            // Skipping zero-length segments keeps the projection from dividing by zero.
            if (segLenSq == 0f) continue
            val toPoint = offset - a
            // The tap is projected onto the segment and clamped to its ends. With a=(0,0),
            // b=(10,0) and a tap at (4,3), t=0.4 and the closest point is (4,0), distance 3.
            val t = ((toPoint.x * seg.x + toPoint.y * seg.y) / segLenSq).coerceIn(0f, 1f)
            val closest = a + seg * t
            if ((offset - closest).getDistance() <= markerRadius) return true
        }
        return false
    }
}
