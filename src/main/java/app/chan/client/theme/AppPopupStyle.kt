/*
 * Holds the shared popup look. Shapes and sizes are fixed values, while the colours are
 * @Composable getters derived from the current MaterialTheme colour scheme, so they follow
 * whichever scheme is active.
 */
package app.chan.client.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AppPopupStyle {
    val shape = RoundedCornerShape(size = 12.dp)
    /**
     * Rounds only the two top corners, 12.dp each. bottomStartShape rounds the two start-side
     * corners instead.
     */
    val topShape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
    val bottomStartShape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp)
    val tonalElevation = 2.dp
    val shadowElevation = 8.dp
    val smallSpacing = 10.dp
    val largeSpacing = 20.dp

    val containerColor: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh

    val contentColor: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface

    /**
     * A new 1.dp stroke is built on each read from primary at 22% alpha. scrimColor applies the
     * same alpha to scrim.
     */
    val border: BorderStroke
        @Composable get() = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
        )

    val scrimColor: Color
        @Composable get() = MaterialTheme.colorScheme.scrim.copy(alpha = 0.22f)
}
