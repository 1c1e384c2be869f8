/*
 * Immutable value that groups a title, a badge's text and color, and a tooltip.
 */
package dzx.chan.client.screen

import androidx.compose.ui.graphics.Color

internal data class NavAccountVisualState(
    val title: String,
    val badgeText: String,
    val badgeColor: Color,
    val tooltip: String,
)
