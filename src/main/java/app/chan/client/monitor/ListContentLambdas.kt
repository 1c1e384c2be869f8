/*
 * Supplies composable lambdas for the monitor list's icons and button labels, each held as an
 * object property that wraps a private composable. The icon lambdas take no receiver. The select,
 * create and cancel text lambdas need a RowScope receiver, so they fit content slots of Row-based
 * components, while the delete text lambda has none. Because each lambda is created once in the
 * object, callers get the same instance every time.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ListContentLambdas {
    /**
     * 选择盯盘图标内容。
     */
    val selectIconLambda: @Composable () -> Unit = { SelectIconContent() }

    /**
     * 刷新列表图标内容。
     */
    val refreshIconLambda: @Composable () -> Unit = { RefreshIconContent() }

    /**
     * 新建盯盘图标内容。
     */
    val addIconLambda: @Composable () -> Unit = { AddIconContent() }

    /**
     * 选择文本内容。
     */
    val selectTextLambda: @Composable RowScope.() -> Unit = { SelectTextContent() }

    /**
     * 新建盯盘文本内容。
     */
    val createTextLambda: @Composable RowScope.() -> Unit = { CreateTextContent() }

    /**
     * 取消文本内容。
     */
    val cancelTextLambda: @Composable RowScope.() -> Unit = { CancelTextContent() }

    /**
     * 删除盯盘文本内容。
     */
    val deleteTextLambda: @Composable () -> Unit = { DeleteTextContent() }

    @Composable
    private fun SelectIconContent() {
        Icon(Icons.Outlined.Checklist, contentDescription = "选择盯盘")
    }

    @Composable
    private fun RefreshIconContent() {
        Icon(Icons.Outlined.Refresh, contentDescription = "刷新列表")
    }

    @Composable
    private fun AddIconContent() {
        Icon(Icons.Outlined.Add, contentDescription = "新建盯盘")
    }

    @Composable
    private fun RowScope.SelectTextContent() {
        Text("选择")
    }

    @Composable
    private fun RowScope.CreateTextContent() {
        // contentDescription is null, so only the following text names this action for
        // accessibility. The icon is fixed at 20dp.
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        // Starts from the theme's bodyMedium style and overrides only the size and weight, keeping
        // its other attributes such as color and font family.
        Text(
            text = "新建盯盘",
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }

    @Composable
    private fun RowScope.CancelTextContent() {
        Text("取消")
    }

    @Composable
    private fun DeleteTextContent() {
        Text("删除盯盘")
    }
}
