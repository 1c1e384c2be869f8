/*
 * Hit-tests a line segment. A point counts when it is within 10 units of the segment's bounding
 * box and within 10 units of the segment itself, measured by GeometryUtil.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import app.chan.client.util.GeometryUtil
import kotlin.math.max
import kotlin.math.min

data class TrendCoordinate(
    val start: Offset,
    val end: Offset,
    val index: Int
) : PrimaryChartCoordinate() {

    private val nearbyMargin = 10f

    override fun contains(point: Offset): Boolean {
        val minX = min(start.x, end.x)
        val maxX = max(start.x, end.x)
        // A cheap box check runs before the distance calculation; the margin keeps horizontal and
        // vertical segments hittable.
        if (!(minX - nearbyMargin <= point.x && point.x <= maxX + nearbyMargin)) return false

        val minY = min(start.y, end.y)
        val maxY = max(start.y, end.y)
        if (!(minY - nearbyMargin <= point.y && point.y <= maxY + nearbyMargin)) return false

        // Passing the box check is not enough, because points near a diagonal's empty corners are
        // still rejected here.
        val distance = distanceToLine(point)
        return distance <= nearbyMargin
    }

    fun distanceToLine(point: Offset): Float =
        GeometryUtil.distanceToSegment(point, start.x, start.y, end.x, end.y)
}
