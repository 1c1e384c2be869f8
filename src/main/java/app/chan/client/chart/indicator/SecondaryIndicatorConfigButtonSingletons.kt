/*
 * Holds one settings-icon composable in a stable lambda, created once when the object initializes,
 * so every caller passes the same slot-content instance rather than allocating a new lambda.
 */
package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 配置按钮图标内容的静态 slot lambda
internal object SecondaryIndicatorConfigButtonSingletons {
    val lambda: @Composable () -> Unit = { ConfigButtonContent() }

    @Composable
    private fun ConfigButtonContent() {
        // The 18dp size and onSurfaceVariant tint keep the icon small and muted;
        // contentDescription gives screen readers a label.
        Icon(
            Icons.Outlined.Settings,
            contentDescription = "指标配置",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
