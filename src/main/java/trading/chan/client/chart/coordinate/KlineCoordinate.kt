/*
 * Tap target for one K-line bar: only rect decides a hit, and it carries that bar's index.
 */
package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * K 线 hit-test
 */
data class KlineCoordinate(
    val rect: Rect,
    val index: Int,
) : PrimaryChartCoordinate() {
    override fun contains(offset: Offset) = rect.contains(offset)
}
