/*
 * Formats pivot prices and lays out chart labels so they avoid each other and the caller's
 * occupied areas. placeLabels handles requests in list order, so earlier requests get first choice
 * of position. Each accepted label's padded box joins the occupied list that later requests must
 * avoid. Labels that fit nowhere are dropped, so the result can be shorter than the input.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.ui.geometry.Rect
import dzx.chan.client.ext.format.formatNumber as formatPrice

internal fun formatPivotValue(price: Double, kind: PivotKind): String {
    return when (kind) {
        PivotKind.ZG -> "ZG = ${price.formatPrice(2)}"
        PivotKind.ZD -> "ZD = ${price.formatPrice(2)}"
        PivotKind.EXTREME -> price.formatPrice(2)
    }
}

internal fun placeLabels(
    requests: List<TimeShareLabelRequest>,
    width: Float,
    height: Float,
    padding: Float,
    occupied: List<Rect>,
): List<TimeShareLabelPlacement> {
    if (width <= 0f || height <= 0f) return emptyList()

    // A new list, so adding accepted boxes leaves the caller's list unchanged.
    val occupiedRects = occupied.toMutableList()
    val placed = mutableListOf<TimeShareLabelPlacement>()
    for (request in requests) {
        val labelW = request.size.width
        val labelH = request.size.height
        // Skipping oversized labels keeps width - labelW and height - labelH non-negative, which
        // coerceIn below needs for a valid range.
        if (labelW > width || labelH > height || labelW <= 0f || labelH <= 0f) continue

        val anchorX = request.anchor.x
        val anchorY = request.anchor.y

        // The horizontal tries are the preferred alignment, then just right of the anchor, then
        // just left of it.
        val xCandidates = buildList {
            val base = when {
                request.alignRight -> anchorX - labelW
                request.alignLeft -> anchorX
                else -> anchorX - labelW / 2f
            }
            add(base)
            add(anchorX + padding)
            add(anchorX - labelW - padding)
        }

        var rect: Rect? = null
        var accepted = false
        // Up to three rows on each side, each a label height plus two paddings further out; labelH
        // 20 and padding 4 give offsets 0, 28 and 56.
        for (stackIndex in 0 until 3) {
            if (accepted) break
            for (top in listOf(request.above, !request.above)) {
                val verticalOffset = stackIndex * (labelH + padding * 2)
                val baseY = if (top) anchorY - padding - labelH - verticalOffset else anchorY + padding + verticalOffset
                for (baseX in xCandidates) {
                    // Clamping keeps labels inside the chart, so near an edge several candidates
                    // can land on the same spot.
                    val x = baseX.coerceIn(0f, width - labelW)
                    val y = baseY.coerceIn(0f, height - labelH)
                    // The padded box is both tested and stored, which keeps a gap between placed
                    // labels.
                    val candidate = Rect(x - padding, y - padding, x + labelW + padding, y + labelH + padding)
                    if (occupiedRects.none { it.overlaps(candidate) }) {
                        rect = Rect(x, y, x + labelW, y + labelH)
                        occupiedRects.add(candidate)
                        accepted = true
                        break
                    }
                }
                if (accepted) break
            }
        }

        // When all 18 candidates collide, rect stays null and the request gets no placement.
        rect?.let { placed += TimeShareLabelPlacement(request.price, request.anchor, it, request.text) }
    }
    return placed
}
