/*
 * Moves an offset one step in a direction. Left and right jump between evenly spaced x slots
 * across scale pixels, capped at the smaller of pointCount and 240. Up and down shift y by
 * priceStep within 0..chartHeight. Null means the step could not be computed.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt

fun calculateOffset(
    direction: Direction,
    currentOffset: Offset,
    pointCount: Int,
    scale: Float,
    chartHeight: Float,
    priceStep: Float
): Offset? {
    // A negative count, a non-positive scale or height, or a non-finite position gives null rather
    // than a clamped result.
    if (pointCount < 0 || scale <= 0f || chartHeight <= 0f) return null
    if (!currentOffset.x.isFinite() || !currentOffset.y.isFinite()) return null

    // The x axis is divided into 240 slots.
    val maxIndex = pointCount.coerceAtMost(240)
    // Example: scale 480, x 121 gives 121/480*240 = 60.5, rounded to 61; RIGHT then gives 62 and x
    // = 62/240*480 = 124.
    val currentIndex = (currentOffset.x.positionIndex(scale) ?: return null)
        .coerceIn(0, maxIndex)
    val targetIndex = when (direction) {
        Direction.LEFT -> (currentIndex - 1).coerceAtLeast(0)
        Direction.RIGHT -> (currentIndex + 1).coerceAtMost(maxIndex)
        else -> currentIndex
    }
    val targetY = when (direction) {
        Direction.UP -> currentOffset.y - priceStep
        Direction.DOWN -> currentOffset.y + priceStep
        else -> currentOffset.y
    }.coerceIn(0f, chartHeight)

    return Offset(targetIndex / 240f * scale, targetY)
}

/** The slot under x when [scale] pixels span the 240 slots; null when it cannot be computed. */
private fun Float.positionIndex(scale: Float): Int? =
    (this / scale * 240f).takeIf { it.isFinite() }?.roundToInt()
