package chan.client.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The restore button always comes first; the presets button, when present, sits to its right.
 */
@Composable
private fun ChartConfigFooter(onRestore: () -> Unit, onOpenPresets: (() -> Unit)?) {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = onRestore,
            modifier = Modifier.padding(vertical = 4.dp),
            content = { Text("Restore default") }
        )
        // The presets button is only shown when a handler is supplied
        if (onOpenPresets != null) {
            // Inside the null check, onOpenPresets is smart-cast to a non-null lambda, so it can
            // be passed as onClick directly.
            TextButton(
                onClick = onOpenPresets,
                content = { Text("Snapshot config") }
            )
        }
    }
}
