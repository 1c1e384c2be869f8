package dzx.chan.client.ui.split

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import dzx.chan.client.chart.enum.Orientation2
import java.awt.Cursor

/**
 * Two panes split along [orientation] (Vertical: [first] above [second]; Horizontal: side by side).
 * [initialPrimaryPercentage] is the first pane's share (0..1); dragging the divider moves it,
 * kept within 10%..90% so neither pane disappears.
 */
@Composable
fun splitPane(
    orientation: Orientation2,
    initialPrimaryPercentage: Float,
    dividerThickness: Dp,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    var fraction by remember { mutableFloatStateOf(initialPrimaryPercentage.coerceIn(0.1f, 0.9f)) }
    val vertical = orientation == Orientation2.Vertical
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        val totalPx = with(density) { (if (vertical) maxHeight else maxWidth).toPx() }
        val dragState = rememberDraggableState { delta ->
            if (totalPx > 0f) fraction = (fraction + delta / totalPx).coerceIn(0.1f, 0.9f)
        }
        val divider = Modifier
            .background(MaterialTheme.colorScheme.outlineVariant)
            .pointerHoverIcon(PointerIcon(Cursor(if (vertical) Cursor.N_RESIZE_CURSOR else Cursor.E_RESIZE_CURSOR)))
            .draggable(dragState, if (vertical) Orientation.Vertical else Orientation.Horizontal)
        if (vertical) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().weight(fraction)) { first() }
                Box(divider.fillMaxWidth().height(dividerThickness))
                Box(Modifier.fillMaxWidth().weight(1f - fraction)) { second() }
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxHeight().weight(fraction)) { first() }
                Box(divider.fillMaxHeight().width(dividerThickness))
                Box(Modifier.fillMaxHeight().weight(1f - fraction)) { second() }
            }
        }
    }
}
