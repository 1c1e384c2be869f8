/*
 * Stacks a header band over a plot-and-axis area: the header sits on the theme background, and
 * ChartAxisLabelLayout fills the remaining height with position, axisWidth, visible and
 * reserveAxisSpace passed through unchanged. By default the header goes in a padded, horizontally
 * scrollable box. SecondaryIndicatorInfoText draws one unwrapped line of text for that header.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import app.chan.client.mobile.MobileCompatibleText

@Composable
fun SecondaryIndicatorLayout(
    position: ChartAxisLabelPosition,
    axisWidth: Dp,
    visible: Boolean,
    reserveAxisSpace: Boolean,
    modifier: Modifier = Modifier,
    positionedHeader: Boolean = false,
    header: @Composable () -> Unit,
    plot: @Composable BoxScope.() -> Unit,
    axis: @Composable BoxScope.() -> Unit
) {
    // clipToBounds stops header or plot drawing from spilling outside this column.
    Column(
        modifier = modifier.clipToBounds(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // When true, header is placed with no scroll or padding, so it must handle its own
            // placement and overflow.
            if (positionedHeader) {
                header()
            } else {
                // The scroll offset is remembered here, so it survives recomposition but resets if
                // positionedHeader flips and this branch leaves composition.
                Box(
                    modifier = Modifier
                        .horizontalScroll(androidx.compose.foundation.rememberScrollState())
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    contentAlignment = androidx.compose.ui.Alignment.TopStart
                ) {
                    header()
                }
            }
        }
        // weight(1f) gives the plot whatever height remains after the header is measured.
        ChartAxisLabelLayout(
            position = position,
            axisWidth = axisWidth,
            visible = visible,
            reserveAxisSpace = reserveAxisSpace,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds(),
            plot = plot,
            axis = axis
        )
    }
}

@Composable
fun SecondaryIndicatorInfoText(text: AnnotatedString) {
    // With softWrap off and one line, long text stays on a single line.
    MobileCompatibleText(
        text,
        color = MaterialTheme.colorScheme.onBackground,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall
    )
}
