/*
 * Lets a pen, stored as two screen offsets plus an index, be hit-tested and measured against a
 * pointer position; equality and hashing use all three values.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import app.chan.client.util.GeometryUtil
import kotlin.math.max
import kotlin.math.min

class PenCoordinate(private val start: Offset, private val end: Offset, val index: Int) :
    PrimaryChartCoordinate() {
    companion object

    /**
     * Hands the endpoint coordinates to GeometryUtil.distanceToSegment unchanged.
     */
    fun distanceTo(offset: Offset): Float{
        return GeometryUtil.distanceToSegment(offset, start.x, start.y, end.x, end.y)
    }

    /**
     * Only a bounding-box test, widened by 10 on each side with inclusive bounds: for start (0,0)
     * and end (100,50) it accepts x -10..110 and y -10..60, so (100,0) passes though it is far
     * from the line.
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
        return "PenCoordinate(start=$start, end=$end, index=$index)"
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + index.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PenCoordinate) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (index != other.index) return false

        return true
    }
}
