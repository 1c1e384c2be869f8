package dzx.chan.client.ui.userinfo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dzx.chan.client.chart.enum.LayoutWindowType
import dzx.chan.client.chart.enum.Orientation2
import dzx.chan.client.ui.split.splitPane

/**
 * Lays [contents] out as [layoutWindowType] names them (H2 side by side, V2 stacked, T1B2 one on
 * top of two, L2R1 two on the left of one, T3B3 three over three, ...), with draggable dividers.
 * Panes are taken in order; a missing one stays empty.
 */
@Composable
fun SplitPanel(
    modifier: Modifier = Modifier,
    layoutWindowType: LayoutWindowType,
    dividerThickness: Dp,
    contents: List<@Composable () -> Unit>,
) {
    val pane: (Int) -> @Composable () -> Unit = { index -> contents.getOrNull(index) ?: {} }
    // Splits panes [from, to) evenly along one direction, nesting two-pane splits.
    fun line(orientation: Orientation2, from: Int, to: Int): @Composable () -> Unit =
        if (to - from <= 1) pane(from) else {
            {
                splitPane(
                    orientation = orientation,
                    initialPrimaryPercentage = 1f / (to - from),
                    dividerThickness = dividerThickness,
                    first = pane(from),
                    second = line(orientation, from + 1, to),
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    fun split(orientation: Orientation2, first: @Composable () -> Unit, second: @Composable () -> Unit): @Composable () -> Unit = {
        splitPane(orientation, 0.5f, dividerThickness, first, second, Modifier.fillMaxSize())
    }
    val h = Orientation2.Horizontal
    val v = Orientation2.Vertical
    val layout = when (layoutWindowType) {
        LayoutWindowType.H1 -> pane(0)
        LayoutWindowType.H2 -> line(h, 0, 2)
        LayoutWindowType.V2 -> line(v, 0, 2)
        LayoutWindowType.T1B2 -> split(v, pane(0), line(h, 1, 3))
        LayoutWindowType.T2B1 -> split(v, line(h, 0, 2), pane(2))
        LayoutWindowType.L1R2 -> split(h, pane(0), line(v, 1, 3))
        LayoutWindowType.L2R1 -> split(h, line(v, 0, 2), pane(2))
        LayoutWindowType.T2B2 -> split(v, line(h, 0, 2), line(h, 2, 4))
        LayoutWindowType.T3B3 -> split(v, line(h, 0, 3), line(h, 3, 6))
    }
    Box(modifier) { layout() }
}
