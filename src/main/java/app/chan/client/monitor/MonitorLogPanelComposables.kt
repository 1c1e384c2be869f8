/*
 * Holds ready-made composable lambdas for the monitor log panel: icons with accessibility
 * descriptions, and text labels. Each lambda is one value on a singleton, so every caller gets the
 * same instance. The receiver type of each lambda decides which slot parameter it fits.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MonitorLogPanelComposables {
    /**
     * The contentDescription string is what accessibility services read for this icon.
     */
    internal val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "\u5173\u95ed\u65e5\u5fd7",
        )
    }

    internal val refreshIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "\u5237\u65b0\u63d0\u9192\u65e5\u5fd7",
        )
    }

    internal val codeTextLambda: @Composable () -> Unit = {
        Text("\u8bc1\u5238\u4ee3\u7801\uFF08\u53ef\u9009\uFF09")
    }

    /**
     * The RowScope receiver fits row-scoped slots such as button content, not plain lambda
     * parameters.
     */
    internal val returnLatestLambda: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de\u6700\u65b0")
    }

    internal val earlierRecordsLambda: @Composable RowScope.() -> Unit = {
        Text("\u66f4\u65e9\u8bb0\u5f55")
    }

    internal val deleteIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "\u5220\u9664\u63d0\u9192\u65e5\u5fd7",
        )
    }

    /**
     * The BoxScope receiver means this lambda fits only box-scoped content slots.
     */
    internal val notificationsIconLambda: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Notifications,
            contentDescription = "\u63d0\u9192\u65e5\u5fd7",
        )
    }
}
