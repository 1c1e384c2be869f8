package app.chan.client.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dzx.chan.client.userinfo.ActionButton

/**
 * Row of monitor actions. The settings button follows its own settingsEnabled flag, which defaults
 * to enabled, so it can stay usable while the other buttons are disabled.
 */
@Composable
fun MonitorToolButtons(
    enabled: Boolean,
    unreadCount: Long,
    followLatest: Boolean,
    onFollowLatestChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onLogs: () -> Unit,
    onDelivery: () -> Unit,
    onSettings: () -> Unit,
    size: Dp? = null,
    settingsEnabled: Boolean = enabled,
    deliveryControls: (@Composable (Dp) -> Unit)? = null,
) {
    // Applied to each button, not to the row itself.
    val modifier = if (size == null) Modifier else Modifier.size(size)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Button order here is the order shown on screen, from left to right.
        MonitorKeepButton(
            followLatest = followLatest,
            onChange = onFollowLatestChange,
            enabled = enabled,
            modifier = modifier,
        )
        ActionButton(
            label = "编辑盯盘",
            enabled = enabled,
            onClick = onEdit,
            modifier = modifier,
            layoutChange = true,
            icon = { Icon(Icons.Default.Edit, contentDescription = null) },
        )
        // This button is not passed enabled, so the enabled flag does not apply to the log button.
        ActionButton(
            label = "提醒日志",
            onClick = onLogs,
            modifier = modifier,
            layoutChange = true,
        ) { MonitorUnreadLogIcon(unreadCount) }
        // A supplied deliveryControls (given a size) replaces the delivery button, and onDelivery is then never
        // called. It receives the raw size rather than the modifier, so it must apply any sizing
        // itself.
        if (deliveryControls != null && size != null) {
            deliveryControls(size)
        } else {
            ActionButton(
                label = "提醒方式",
                enabled = enabled,
                onClick = onDelivery,
                modifier = modifier,
                layoutChange = true,
                icon = { Icon(Icons.Default.Notifications, contentDescription = null) },
            )
        }
        ActionButton(
            label = "图表图层控制与参数配置",
            enabled = settingsEnabled,
            onClick = onSettings,
            modifier = modifier,
            layoutChange = true,
            icon = { Icon(Icons.Default.Analytics, contentDescription = null) },
        )
    }
}

/** The log button's icon with the unread count as a badge ("99+" above 99); no badge at 0. */
@Composable
internal fun MonitorUnreadLogIcon(unreadCount: Long) {
    BadgedBox(badge = { if (unreadCount > 0) Badge { Text(if (unreadCount > 99) "99+" else unreadCount.toString()) } }) {
        Icon(Icons.Outlined.History, contentDescription = null)
    }
}
