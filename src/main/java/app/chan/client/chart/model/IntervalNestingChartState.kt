/*
 * Selected chart index and layout window, defaulting to index 0 and H1.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.LayoutWindowType

@Stable
data class IntervalNestingChartState(
    val currentSelectedIndex: Int = 0,
    val layoutWindowType: LayoutWindowType = LayoutWindowType.H1,
)
