/*
 * Supplies a close icon and a close-button label for a QR code dialog, both colored from the
 * enclosing MaterialTheme's colorScheme at composition time.
 */
package dzx.chan.client.userinfo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close

/**
 * CommunityQrCodeDialog 的 Composable lambda 类
 */
object CommunityQrCodeDialogLambdas {
    /**
     * Has no receiver, so it fits a plain icon slot; the content description lets screen readers
     * announce "close".
     */
    val closeIconLambda: @androidx.compose.runtime.Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Outlined.Close,
            contentDescription = "关闭",
            tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Uses RowScope as receiver, matching Material 3 button content.
     */
    val closeButtonLambda: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        app.chan.client.mobile.MobileCompatibleText(
                text = "关闭",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
            )
    }
}
