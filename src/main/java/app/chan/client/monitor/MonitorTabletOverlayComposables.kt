/*
 * Holds one close-icon lambda for the tablet overlay, shared as a single instance.
 */
package app.chan.client.monitor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MonitorTabletOverlayComposables {
    /**
     * Returns the object itself, so callers reach the same singleton through this property.
     */
    val instance get() = this
    internal val backToHomeLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "\u8fd4\u56de\u4e3b\u754c\u9762",
        )
    }
}
