/*
 * Draws a small more-options icon button in the top-end corner of the enclosing Box, or nothing
 * when visible is false.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.SecondaryIndicatorConfigButton(
    visible: Boolean,
    onConfigClick: State<() -> Unit>,
) {
    if (!visible) return

    // The lambda is remembered per State object and reads value only when tapped, so a new handler
    // stored in the same State takes effect without rebuilding the lambda.
    IconButton(
        onClick = remember(onConfigClick) { { onConfigClick.value() } },
        modifier = Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 6.dp).size(28.dp),
    ) {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "图表设置",
            modifier = Modifier.size(16.dp),
        )
    }
}
