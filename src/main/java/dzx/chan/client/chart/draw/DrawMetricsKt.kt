/*
 * Converts density-independent sizes to pixels for chart drawing, keeping stroke widths at one
 * pixel or more.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal fun createDrawMetrics(density: Density): ChartDrawMetrics {
    // At density 0.75, 1dp is 0.75px and is raised to 1px; at 2.75 it stays 2.75px.
    val hairline = with(density) { 1.dp.toPx() }.coerceAtLeast(1f)
    return ChartDrawMetrics(
        hairline = hairline,
        minCandleBodyHeight = hairline,
        compressedCandleWidthThreshold = with(density) { 3.dp.toPx() },
    )
}

internal fun dpToPx(scope: DrawScope, dp: Float): Float {
    return scope.run { dp.dp.toPx() }.coerceAtLeast(1f)
}
