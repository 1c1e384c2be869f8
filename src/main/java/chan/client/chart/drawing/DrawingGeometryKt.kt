/*
 * Projects chart drawings from their anchors into screen offsets and finds which drawing a touch
 * point lands on. anchorOffsets is the shared projection: hitTest calls it for each drawing, tests
 * the nearest anchor first (except for horizontal and vertical lines), then the drawn body, and
 * keeps the closest hit. Ray bodies are clipped at the chart edge by rayEdgeIntersection before
 * measuring. Distances are in pixels, and the tolerances scale with state.densityScale.
 */
package chan.client.chart.drawing

import androidx.compose.ui.geometry.Offset
import app.chan.client.chart.model.ChartSharedState
import kotlin.math.abs
import kotlin.math.min

fun anchorOffsets(state: ChartSharedState, drawing: ChartDrawing): List<Offset> {
    // A drawing not marked acrossPeriods projects only at its originFreq; at any other frequency
    // it yields no points, so hitTest skips it too.
    if (!drawing.acrossPeriods && state.klineFreq != drawing.originFreq) return emptyList()
    return when (drawing.kind) {
        DrawingKind.HORIZONTAL -> {
            val anchor = drawing.anchors.firstOrNull() ?: return emptyList()
            val price = anchor.price
            if (!price.isFinite() || state.indexRange.priceMargin <= 0.0) return emptyList()
            // A horizontal line spans the full chart width at the anchor's price, so both points
            // share one y.
            listOf(Offset(0f, state.valueToY(price)), Offset(state.chartSize.width, state.valueToY(price)))
        }

        DrawingKind.VERTICAL -> {
            val anchor = drawing.anchors.firstOrNull() ?: return emptyList()
            val x = anchorX(state, drawing, anchor) ?: return emptyList()
            listOf(Offset(x, 0f), Offset(x, state.chartSize.height))
        }

        else -> {
            val points = drawing.anchors.mapNotNull { anchor -> anchorOffset(state, drawing, anchor) }
            // If any anchor fails to project, the whole drawing yields nothing rather than fewer
            // points, so later code can index points by anchor position.
            if (points.size == drawing.anchors.size) points else emptyList()
        }
    }
}

fun hitTest(
    state: ChartSharedState,
    drawings: List<ChartDrawing>,
    point: Offset,
    touchSlopPx: Float = 10f,
): DrawingHit? {
    val tolerance = touchSlopPx * state.densityScale
    // The list is reversed, and minByOrNull keeps the first minimum, so on equal distances the
    // drawing later in the original list wins.
    return drawings.asReversed()
        .mapNotNull { drawing ->
            val points = anchorOffsets(state, drawing)
            if (points.isEmpty()) return@mapNotNull null

            // Horizontal and vertical lines are hit through their body only.
            if (drawing.kind != DrawingKind.HORIZONTAL && drawing.kind != DrawingKind.VERTICAL) {
                var nearestAnchor = 0
                // The scan for the nearest anchor uses a strict comparison, so on ties the earlier
                // anchor index is kept.
                var nearestDistance = (points[0] - point).getDistance()
                var index = 1
                while (index < points.size) {
                    val distance = (points[index] - point).getDistance()
                    if (nearestDistance.compareTo(distance) > 0) {
                        nearestDistance = distance
                        nearestAnchor = index
                    }
                    index++
                }
                // Icon kinds get a larger minimum anchor tolerance.
                val anchorTolerance = if (drawing.kind.iconColorArgb != null) {
                    // With touchSlopPx 10 and densityScale 2, tolerance is 20 but icon kinds get
                    // max(20, 22) = 22.
                    maxOf(tolerance, ICON_HIT_MIN * state.densityScale)
                } else {
                    tolerance
                }
                if (nearestDistance <= anchorTolerance) {
                    // An anchor hit returns at once with its index, so it takes precedence over
                    // the body test for the same drawing.
                    return@mapNotNull DrawingHit(drawing, nearestAnchor, nearestDistance)
                }
            }

            val bodyDistance = when (drawing.kind) {
                DrawingKind.HORIZONTAL -> abs(points[0].y - point.y)
                DrawingKind.VERTICAL -> abs(points[0].x - point.x)
                DrawingKind.TREND -> if (points.size >= 2) {
                    distanceToSegment(point, points[0], points[1])
                } else {
                    Float.MAX_VALUE
                }

                DrawingKind.RAY -> if (points.size < 2) {
                    Float.MAX_VALUE
                } else {
                    // A ray is measured as a segment from its origin to where it leaves the chart,
                    // not just to its second anchor.
                    distanceToSegment(
                        point,
                        points[0],
                        rayEdgeIntersection(points[0], points[1], state.chartSize.width, state.chartSize.height),
                    )
                }

                DrawingKind.RECTANGLE -> {
                    if (points.size < 2) {
                        Float.MAX_VALUE
                    } else {
                        val start = points[0]
                        val end = points[1]
                        // The other two rectangle corners come from the diagonal anchors, and only
                        // the four edges count, so a tap deep inside is not a hit.
                        val bottomLeft = Offset(start.x, end.y)
                        val topRight = Offset(end.x, start.y)
                        minOf(
                            distanceToSegment(point, start, bottomLeft),
                            distanceToSegment(point, bottomLeft, end),
                            distanceToSegment(point, end, topRight),
                            distanceToSegment(point, topRight, start),
                        )
                    }
                }

                DrawingKind.TEXT -> {
                    val start = points[0]
                    val width = 100f * state.densityScale
                    // The text hit box runs 100 dp right of the anchor and from 20 dp above it to
                    // 10 dp below; a tap inside counts as distance 0.
                    if (start.x <= point.x && point.x <= start.x + width &&
                        start.y - 20f * state.densityScale <= point.y &&
                        point.y <= start.y + 10f * state.densityScale
                    ) {
                        0f
                    } else {
                        Float.MAX_VALUE
                    }
                }

                // Icon stamps are hit through their anchor only.
                DrawingKind.ARROW_DOWN, DrawingKind.ARROW_UP -> return@mapNotNull null
            }

            if (bodyDistance <= tolerance) {
                // An anchor index of -1 marks a hit on the body rather than on an anchor.
                DrawingHit(drawing, -1, bodyDistance)
            } else {
                null
            }
        }
        .minByOrNull { it.distance }
}

/** Minimum anchor hit tolerance for icon kinds, in dp. */
private const val ICON_HIT_MIN = 11f

private fun distanceToSegment(point: Offset, start: Offset, end: Offset): Float {
    val dx = end.x - start.x
    val dy = end.y - start.y
    val lengthSquared = dx * dx + dy * dy
    // A near-zero-length segment is treated as a single point.
    if (lengthSquared <= 0.001f) return (point - start).getDistance()
    // t is clamped to [0, 1] so the nearest point stays on the segment: start (0,0), end (10,0),
    // point (15,5) gives t 1.5, clamped to 1, so the distance is 5.
    val t = (((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared).coerceIn(0f, 1f)
    val projected = Offset(start.x + dx * t, start.y + dy * t)
    return (point - projected).getDistance()
}

/**
 * Extends the ray from origin through direction to the first chart edge, where the edges are x =
 * 0, x = maxX, y = 0 and y = maxY.
 */
fun rayEdgeIntersection(origin: Offset, direction: Offset, maxX: Float, maxY: Float): Offset {
    val dx = direction.x - origin.x
    val dy = direction.y - origin.y
    if (abs(dx) < 0.001f && abs(dy) < 0.001f) return direction

    val horizontalT = when {
        dx > 0f -> (maxX - origin.x) / dx
        dx < 0f -> (0f - origin.x) / dx
        else -> Float.POSITIVE_INFINITY
    }
    val verticalT = when {
        dy > 0f -> (maxY - origin.y) / dy
        dy < 0f -> (0f - origin.y) / dy
        else -> Float.POSITIVE_INFINITY
    }
    // Only positive t values count, and the smallest marks the first edge reached; if none exists,
    // t falls back to 1, which returns direction. For origin (10,10), direction (20,15), maxX 100
    // and maxY 50, horizontalT is 9 and verticalT is 8, so the result is (90,50).
    val t = min(
        if (horizontalT > 0f) horizontalT else Float.POSITIVE_INFINITY,
        if (verticalT > 0f) verticalT else Float.POSITIVE_INFINITY,
    ).let { bestT -> if (abs(bestT) > Float.MAX_VALUE) 1f else bestT }
    return Offset(origin.x + dx * t, origin.y + dy * t)
}
