/*
 * Resolves AUTO axis label positions by side, and gives the horizontal space reserved for labels
 * placed right-outside.
 */
package dzx.chan.client.chart.enum

fun resolveLabelPosition(
    position: ChartAxisLabelPosition,
    leftSide: Boolean,
): ChartAxisLabelPosition {
    if (position != ChartAxisLabelPosition.AUTO) {
        return position
    }
    return if (leftSide) {
        ChartAxisLabelPosition.LEFT_OVERLAY
    } else {
        ChartAxisLabelPosition.RIGHT_OUTSIDE
    }
}

fun rightOutsideOffset(position: ChartAxisLabelPosition, width: Float): Float {
    return if (position == ChartAxisLabelPosition.RIGHT_OUTSIDE) {
        // Negative widths clamp to zero, so the offset is never negative.
        width.coerceAtLeast(0f)
    } else {
        0f
    }
}
