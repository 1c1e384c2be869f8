/*
 * Describes one swipe action: label, colors, optional icon and click handler; text defaults to
 * label and enabled to true.
 */
package dzx.chan.client.mobile.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class MobileSwipeAction(
    val label: String,
    val backgroundColor: Color,
    val contentColor: Color,
    val onClick: () -> Unit,
    val icon: ImageVector? = null,
    val text: String = label,
    val enabled: Boolean = true,
)
