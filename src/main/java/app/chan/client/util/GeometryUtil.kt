/*
 * Computes the shortest distance from a point to a line segment by projecting the point onto the
 * segment's line and clamping that projection to the endpoints.
 */
package app.chan.client.util

import androidx.compose.ui.geometry.Offset
import kotlin.math.sqrt

object GeometryUtil {
    /**
     * 点到线段的最短距离
     */
    fun distanceToSegment(point: Offset, lineX1: Float, lineY1: Float, lineX2: Float, lineY2: Float): Float {
        val px = point.x - lineX1
        val py = point.y - lineY1
        val dx = lineX2 - lineX1
        val dy = lineY2 - lineY1

        val dot = px * dx + py * dy
        val lenSq = dx * dx + dy * dy

        // A zero-length segment gets -1 here, which takes the first branch, so the result is the
        // distance to the start point.
        val param = if (lenSq != 0.0f) dot / lenSq else -1.0f

        val xx: Float
        val yy: Float

        // E.g. segment (0,0)-(10,0) and point (15,3): param is 1.5, which clamps to (10,0), giving
        // about 5.83.
        when {
            param < 0 -> {
                xx = lineX1
                yy = lineY1
            }
            param > 1 -> {
                xx = lineX2
                yy = lineY2
            }
            else -> {
                xx = lineX1 + param * dx
                yy = lineY1 + param * dy
            }
        }

        val fpx = point.x - xx
        val fpy = point.y - yy

        return sqrt(fpx * fpx + fpy * fpy)
    }
}
