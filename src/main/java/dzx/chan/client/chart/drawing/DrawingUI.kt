package dzx.chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.util.LogHolder

import co.touchlab.kermit.Logger

private val logger: Logger = LogHolder.LoggerFactory.create("DrawingUI")

/**
 * Shows the sync status of the chart drawings: a local error banner, a conflict menu
 * or the prompt to import guest drawings. Background and network errors are only logged.
 */
@Composable
internal fun DrawingSyncStatus(
    state: DrawingScopeState,
    interaction: DrawingState,
    onRetryLocal: () -> Unit,
    onResolve: (String, Boolean) -> Unit,
    onImportGuest: () -> Unit,
    onDismissGuest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val records = state.document.records
    val conflicts = records.filter { it.conflict != null }
    val showPopup = remember { mutableStateOf(false) }
    val closeFocusRequester = remember { FocusRequester() }
    // Keyboard tracking is on only while the menu is open and has conflicts to show, so an open
    // flag left behind with an empty list is not tracked.
    TrackDrawingPopupKeyboard(interaction, showPopup.value && conflicts.isNotEmpty())

    // Only one status is shown, in this order: local error, background data error, conflicts,
    // network error, guest prompt. Each branch returns, so a local error hides pending conflicts
    // and the guest prompt.
    if (state.isLocalError) {
        Row(
            modifier = modifier
                .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText(
                text = if (state.isReadError) "画线本地读取失败" else "画线未安全保存，请重试后退出",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(
                onClick = onRetryLocal,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) { MobileCompatibleText(text = "重试") }
        }
        return
    }

    // Renders nothing, and it also hides conflicts. The warning sits in the composition body, so
    // it is logged again on every recomposition while the flag holds.
    if (state.isDataError) {
        logger.w {
            "后台画线数据异常，已保留本机数据"
        }
        return
    }

    if (conflicts.isNotEmpty()) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = { setStateEnabled(interaction, showPopup) },
                content = { SyncConflictNotice(conflicts) },
            )
            DropdownMenu(
                expanded = showPopup.value,
                onDismissRequest = { clearStateDisabled(interaction, showPopup) },
                modifier = Modifier.onEscapeKey { dismissState(interaction, showPopup) },
            ) {
                drawingSyncStatus(
                    records = conflicts,
                    closeFocusRequester = closeFocusRequester,
                    interaction = interaction,
                    showPopup = showPopup,
                    onResolve = onResolve,
                )
            }
        }
        return
    }

    if (state.isNetworkError) {
        // The message depends on whether any record still has a pendingOperation. Either way it is
        // only logged.
        val message = if (state.document.records.any { it.pendingOperation != null }) "画线未同步，联网后重试" else "无法连接后台，当前显示本机画线"
        logger.w { message }
        return
    }

    // The guest prompt is reached only when no error or conflict branch returned first. It needs a
    // positive count that has not been dismissed.
    if (state.guestCount > 0 && !state.isGuestPromptDismissed) {
        Row(
            modifier = modifier
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(4.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MobileCompatibleText(
                text = "发现本机访客画线 ${state.guestCount} 条",
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(
                onClick = onImportGuest,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) { MobileCompatibleText("导入到当前账号") }
            TextButton(
                onClick = onDismissGuest,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) { MobileCompatibleText("暂不处理") }
        }
    }
}

@Composable
private fun ColumnScope.drawingSyncStatus(
    records: List<LocalDrawingRecord>,
    closeFocusRequester: FocusRequester,
    interaction: DrawingState,
    showPopup: MutableState<Boolean>,
    onResolve: (String, Boolean) -> Unit,
) {
    // onDispose runs the same cleanup as onDismissRequest when the menu content leaves
    // composition. This covers the menu closing or the Box vanishing once the last conflict
    // resolves, when no dismiss request is ever sent.
    DisposableEffect(interaction, showPopup) {
        onDispose { clearStateDisabled(interaction, showPopup) }
    }
    Column(
        modifier = Modifier
            .widthIn(max = 430.dp)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("画线冲突", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            IconButton(
                onClick = { dismissState(interaction, showPopup) },
                modifier = Modifier
                    .size(24.dp)
                    .focusRequester(closeFocusRequester)
                    .focusable(),
            ) {
                Icon(Icons.Filled.Close, "关闭画线冲突")
            }
        }
        // Each conflict gets its own actions, and the resolution is keyed by that record's
        // sourceKey.
        records.forEach { record ->
            DrawingStateSavedActions(
                info = record,
                saveText = "保留本机并重试",
                discardText = "使用服务器版本",
                conflict = true,
                copy = true,
                modifier = Modifier.fillMaxWidth(),
                onResolve = { keep -> onResolve(record.sourceKey, keep) },
            )
        }
    }
}
