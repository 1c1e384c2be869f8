/*
 * Holds a segment as two screen offsets with an index and finished and confirmed flags, and lets
 * it be hit-tested and measured against a pointer position.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import app.chan.client.util.GeometryUtil
import kotlin.math.max
import kotlin.math.min

class SegmentCoordinate(val start: Offset, val end: Offset, val index: Int, val finished: Boolean, val confirmed: Boolean) :
    PrimaryChartCoordinate() {
    companion object

    /**
     * Hands the endpoint coordinates to GeometryUtil.distanceToSegment unchanged, so the flags
     * play no part in the distance.
     */
    fun distanceTo(offset: Offset): Float{
        return GeometryUtil.distanceToSegment(offset, start.x, start.y, end.x, end.y)
    }

    /**
     * Bounding-box test widened by 10 on every side, bounds inclusive; for a vertical segment from
     * (50,0) to (50,80) it accepts x 40..60 and y -10..90.
     */
    override fun contains(offset: Offset): Boolean {
        val minX: Float = min(start.x, end.x) - 10f
        val maxX: Float = max(start.x, end.x) + 10f
        val minY: Float = min(start.y, end.y) - 10f
        val maxY: Float = max(start.y, end.y) + 10f

        return offset.x in minX..maxX
                &&
                offset.y in minY..maxY
    }

    override fun toString(): String {
        return "SegmentCoordinate(start=$start, end=$end, index=$index, finished=$finished, confirmed=$confirmed)"
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + index.hashCode()
        result = 31 * result + finished.hashCode()
        result = 31 * result + confirmed.hashCode()
        return result
    }

    /**
     * Both flags count, so the same line with a different finished or confirmed state is a
     * different coordinate, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SegmentCoordinate) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (index != other.index) return false
        if (finished != other.finished) return false
        if (confirmed != other.confirmed) return false

        return true
    }
}
