/*
 * Shows a toggle for following the latest data, with a tooltip below it that describes the current
 * mode. The icon and its tint reflect both the checked and the enabled state. The two icons are
 * built once at file level from 960-unit path data through createIcon and are reused on every
 * call. A toggle only reports the new value through onChange, so the caller holds the state and
 * must pass it back as followLatest.
 */
package app.chan.client.monitor

import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp

@Composable
fun MonitorKeepButton(
    followLatest: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The accessibility description follows the same flag as the icon and the tooltip.
    val description = if (followLatest) "Keep" else "Keep Off"
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = {
            PlainTooltip {
                // The tooltip explains the mode: Keep navigates automatically when the latest data
                // is not visible, and Keep Off keeps the current browsing position.
                Text(if (followLatest) "Keep：最新数据不可见时自动导航" else "Keep Off：保留当前浏览位置")
            }
        },
        state = rememberTooltipState(),
    ) {
        IconToggleButton(
            checked = followLatest,
            onCheckedChange = onChange,
            enabled = enabled,
            modifier = modifier,
        ) {
            Icon(
                imageVector = if (followLatest) KeepIcon else KeepOffIcon,
                contentDescription = description,
                tint = when {
                    // Disabled takes precedence over checked, so a disabled button is dimmed to
                    // 38% alpha of onSurface even while following. Checked uses primary and
                    // unchecked uses onSurfaceVariant.
                    !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    followLatest -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
    }
}

/**
 * Built when the file's top-level properties initialize, not on each composition.
 */
private val KeepIcon =
    createIcon(
        name = "Keep",
        pathData = "m640-480 80 80v80H520v240l-40 40-40-40v-240H240v-80l80-80v-280h-40v-80h400v80h-40v280Zm-286 80h252l-46-46v-314H400v314l-46 46Zm126 0Z",
    )

private val KeepOffIcon =
    createIcon(
        name = "KeepOff",
        pathData = "M680-840v80h-40v327l-80-80v-247H400v87l-87-87-33-33v-47h400ZM480-40l-40-40v-240H240v-80l80-80v-46L56-792l56-56 736 736-58 56-264-264h-6v240l-40 40ZM354-400h92l-44-44-2-2-46 46Zm126-193Zm-78 149Z",
    )

/**
 * Produces a 24dp icon whose 960 by 960 viewport scales each path unit to 24/960 = 0.025dp. The
 * path is filled black so that the Icon tint can recolor it.
 */
private fun createIcon(
    name: String,
    pathData: String,
): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 960f,
        viewportHeight = 960f,
    ).apply {
        // The path data uses a viewport shifted up by 960, so move it back into view
        group(translationY = 960f) {
            // Parsing happens once per icon, because createIcon is called only from the two
            // property initializers.
            addPath(pathData = PathParser().parsePathString(pathData).toNodes(), fill = SolidColor(Color.Black))
        }
    }.build()
