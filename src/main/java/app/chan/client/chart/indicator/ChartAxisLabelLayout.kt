/*
 * Builds a chart frame where the plot takes the width the axis leaves free, with the axis either
 * in its own fixed-width column after the plot or floated over the plot's start edge. Whether the
 * axis is drawn and whether its space is kept are set separately.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dzx.chan.client.chart.enum.ChartAxisLabelPosition

/**
 * Lays out the plot next to an axis label column, or overlays the axis at the
 * start edge when the position is [ChartAxisLabelPosition.LEFT_OVERLAY].
 */
@Composable
fun ChartAxisLabelLayout(
    position: ChartAxisLabelPosition,
    axisWidth: Dp,
    visible: Boolean = true,
    reserveAxisSpace: Boolean = visible,
    modifier: Modifier = Modifier,
    plot: @Composable BoxScope.() -> Unit,
    axis: @Composable BoxScope.() -> Unit,
) {
    val leftOverlay = position == ChartAxisLabelPosition.LEFT_OVERLAY
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the plot whatever width the axis column leaves, e.g. 360dp total
            // with axisWidth 48dp leaves 312dp.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                plot()
            }
            // Because reserveAxisSpace can stay true while visible is false, the column stays as
            // an empty gap and the plot width does not change when the axis is hidden.
            if (reserveAxisSpace && !leftOverlay) {
                Box(
                    modifier = Modifier
                        .width(axisWidth)
                        .fillMaxHeight(),
                ) {
                    if (visible) axis()
                }
            }
        }
        // Being outside the Row, the overlay takes no width from the plot, and being placed after
        // the Row it draws on top of it.
        if (visible && leftOverlay) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .width(axisWidth)
                    .fillMaxHeight(),
            ) { axis() }
        }
    }
}
