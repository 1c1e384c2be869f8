/*
 * Renders the batch-selection action bar for a mobile list from a caller-owned SelectionState,
 * which it changes through reset and toggleAll while handing deletion to onDelete. availableIds
 * scopes select-all and the delete check to the current list. The caller's busy flag disables the
 * three built-in buttons.
 */
package app.chan.client.mobile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.mobile.components.SelectionState

/**
 * Mobile 多选操作栏公共组件。
 *
 * 布局：分隔线下一行等宽按钮：取消（退出多选）、全选/全不选（当前列表）、删除（批量），
 * 之后是外部传入的按钮。
 *
 * 仅 [SelectionState.hasSelection] 为真时渲染；busy 时按钮禁用并在下方显示“处理中…”。
 */
@Composable
internal fun MobileSelectionActions(
    selection: SelectionState,
    availableIds: Set<String>,
    busy: Boolean,
    onDelete: () -> Unit,
    extraActions: @Composable RowScope.() -> Unit = {}
) {
    // Returning early emits nothing, not even the divider, so the bar takes no space until
    // something is selected.
    if (!selection.hasSelection) return
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        TextButton(
            onClick = selection::reset,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            content = { MobileCompatibleText("取消") }
        )
        // Disabled for an empty list; the label shows 全不选 once isAllSelected reports every
        // available id selected, so the same click undoes it.
        TextButton(
            onClick = { selection.toggleAll(availableIds) },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = !busy && availableIds.isNotEmpty(),
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            content = {
                MobileCompatibleText(if (selection.isAllSelected(availableIds)) "全不选" else "全选")
            }
        )
        // Enabled only when some selected id is in availableIds, with null selectedItems treated
        // as empty: selected {a, x} and available {a, b} enables it, selected {x} alone does not.
        TextButton(
            onClick = onDelete,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = !busy && (selection.selectedItems ?: emptySet()).any { it in availableIds },
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            content = { MobileCompatibleText("删除") }
        )
        // Caller buttons share this RowScope and can use weight(1f), but busy is not applied to
        // them here.
        extraActions()
    }
    // Shown beneath the row, so the row keeps its layout while busy.
    if (busy) {
        MobileCompatibleText(
            "处理中…",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
