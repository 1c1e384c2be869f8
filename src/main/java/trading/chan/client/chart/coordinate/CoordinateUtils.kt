/*
 * Helpers for segment-level divergence points: splitting a point into kind and index, finding
 * which coordinate a tap hits, and building short labels that build on each other.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import chan.kernel.Direction
import chan.kernel.SegmentDivergencePoint
import chan.kernel.SegmentKind

object CoordinateUtils {
/** 从 [SegmentDivergencePoint] 提取类型枚举与 endIndex */
fun getTypeAndIndex(point: SegmentDivergencePoint): Pair<SegmentKind, Int> {
    return point.structure to point.index
}

/**
 * 在 [coordinates] 中找到命中的线段级背驰点（取最上层）。
 * 优先取 rect 命中者，否则再按 `contains`（含标记点/引导线命中）判定。
 */
fun findCoordinateAt(
    coordinates: List<SegmentDivergenceCoordinate>,
    offset: Offset,
): SegmentDivergenceCoordinate? {
    // A rect hit always beats a leader-line hit, and within each pass the last entry counts as
    // topmost. An empty list or a miss gives null.
    return coordinates.lastOrNull { it.rect.contains(offset) }
        ?: coordinates.lastOrNull { it.contains(offset) }
}

/** 文案：「段/走势·底背/顶背」 */
fun describeTypeAndDirection(point: SegmentDivergencePoint): String {
    // Any kind other than TREND gets the segment label, and any direction other than UP gets the
    // bottom label.
    val kind = if (point.structure == SegmentKind.TREND) "走势" else "段"
    val sub = if (point.direction == Direction.UP) "顶背" else "底背"
    return "$kind·$sub"
}

fun describeWithRank(point: SegmentDivergencePoint): String {
    val subtype = describeTypeAndDirection(point)
    val level = point.score?.level()?.let { "$it★" } ?: "—"
    return "$subtype·$level"
}
}
