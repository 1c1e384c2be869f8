/*
 * Supplies ready-made composable content for a chart configuration preset panel: button labels,
 * icons and dialog texts. Each block is a val in an object, so callers share one lambda instance.
 * Blocks with a RowScope receiver fit row content slots such as a Material3 button's content; the
 * rest fit slots that take no receiver.
 */
package chan.client.chart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal object ChartConfigPresetPanelLambdas {
    val loginLambda: @Composable (RowScope.() -> Unit) = {
        Text("登录")
    }

    /**
     * The icon has no content description because the text beside it names the action; the label
     * stays on one line and is ellipsized when space runs short.
     */
    val saveConfigLambda: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "保存当前配置",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    val refreshLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "刷新配置快照",
            modifier = Modifier.size(20.dp)
        )
    }

    val snapshotNameLambda: @Composable () -> Unit = {
        Text("快照名称")
    }

    val cancelLambda: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    val renameLambda: @Composable () -> Unit = {
        Text("重命名")
    }

    val overwriteLambda: @Composable () -> Unit = {
        Text("用当前配置覆盖")
    }

    /**
     * Emits no UI when invoked.
     */
    val placeholderLambda: @Composable () -> Unit = {
    }

    /**
     * Without a size modifier this icon takes Icon's default size.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭配置快照"
        )
    }
}
