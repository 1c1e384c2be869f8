package chan.client.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.chan.client.GlobalViewModel
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ConfirmDialog
import kotlinx.coroutines.launch

/**
 * Chart config presets (配置快照) of the signed-in account: list, apply, and, when
 * [contentProvider] is given, save the current config as a new preset, overwrite one with it,
 * rename and delete. [refreshKey] reloads the list when it changes.
 */
@Composable
fun ChartConfigPresetPanel(
    title: String,
    subtitle: String?,
    contentProvider: (() -> ChartConfigPresetContent)?,
    onApply: (ChartConfigPresetContent) -> Unit,
    modifier: Modifier = Modifier,
    refreshKey: Long = 0L,
) {
    val globalState by GlobalViewModel.stateFlow.collectAsState()
    val loggedIn = globalState.isLoggedIn
    val target = remember(globalState.account, globalState.accountEpoch, loggedIn) { GlobalViewModel.currentTarget }
    val repository = remember(target) { ChartConfigPresetRepository(target) }
    val scope = rememberCoroutineScope()
    var presets by remember(target) { mutableStateOf<List<ChartConfigPreset>>(emptyList()) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var appliedId by remember(target) { mutableStateOf<String?>(null) }
    // Naming dialog: null when closed; renaming keeps the preset's content, a new save takes the current one.
    var naming by remember { mutableStateOf<Pair<ChartConfigPreset?, String>?>(null) }
    var deleting by remember { mutableStateOf<ChartConfigPreset?>(null) }

    LaunchedEffect(repository, loggedIn, refreshKey, reload) {
        if (loggedIn) repository.listPresets().onSuccess { presets = it; error = null }.onFailure { error = it.message }
    }
    fun save(id: String, name: String, revision: Long, content: ChartConfigPresetContent) {
        scope.launch {
            repository.savePreset(id, name, revision, content).onSuccess { reload++ }.onFailure { error = it.message }
        }
    }
    val current = remember(presets, contentProvider) { findMatchingPreset(presets, contentProvider?.invoke()) }

    Column(modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MobileCompatibleText(title, style = MaterialTheme.typography.titleMedium)
        if (!subtitle.isNullOrBlank()) MobileCompatibleText(subtitle, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        if (!loggedIn) {
            MobileCompatibleText("登录后可保存和使用配置快照")
            TextButton(onClick = { GlobalViewModel.setBusy(true) }, content = ChartConfigPresetPanelLambdas.loginLambda)
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (contentProvider != null) {
                TextButton(onClick = { naming = null to "" }, content = ChartConfigPresetPanelLambdas.saveConfigLambda)
            }
            IconButton(onClick = { reload++ }, content = ChartConfigPresetPanelLambdas.refreshLambda)
        }
        error?.let { MobileCompatibleText(it, color = MaterialTheme.colorScheme.error) }
        if (presets.isEmpty() && error == null) MobileCompatibleText("暂无配置快照", color = Color.Gray)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            items(presets, key = { it.id }) { preset ->
                // The applied preset wins the badge; otherwise the one equal to the current config.
                val status = when {
                    appliedId == preset.id -> "已应用"
                    appliedId == null && current?.id == preset.id -> "与当前一致"
                    else -> null
                }
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MobileCompatibleText(preset.name, Modifier.weight(1f).clickable {
                            appliedId = preset.id
                            onApply(preset.content)
                        })
                        if (status != null) MobileCompatibleText(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    }
                    Row {
                        TextButton(onClick = { appliedId = preset.id; onApply(preset.content) }) { MobileCompatibleText("应用") }
                        TextButton(onClick = { naming = preset to preset.name }) { ChartConfigPresetPanelLambdas.renameLambda() }
                        if (contentProvider != null) {
                            TextButton(onClick = { save(preset.id, preset.name, preset.revision, contentProvider()) }) {
                                ChartConfigPresetPanelLambdas.overwriteLambda()
                            }
                        }
                        TextButton(onClick = { deleting = preset }) { MobileCompatibleText("删除") }
                    }
                }
            }
        }
    }

    naming?.let { (preset, name) ->
        AlertDialog(
            onDismissRequest = { naming = null },
            title = ChartConfigPresetPanelLambdas.snapshotNameLambda,
            text = {
                OutlinedTextField(value = name, onValueChange = { naming = preset to it.take(40) }, singleLine = true)
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    naming = null
                    if (preset == null) save("", name, 0L, contentProvider!!())
                    else save(preset.id, name, preset.revision, preset.content)
                }) { MobileCompatibleText("保存") }
            },
            dismissButton = { TextButton(onClick = { naming = null }, content = ChartConfigPresetPanelLambdas.cancelLambda) },
        )
    }
    deleting?.let { preset ->
        ConfirmDialog(
            title = "删除配置快照",
            message = "确定删除「${preset.name}」吗？",
            confirmText = "删除",
            onConfirm = {
                deleting = null
                scope.launch { repository.deletePreset(preset).onSuccess { reload++ }.onFailure { error = it.message } }
            },
            onDismiss = { deleting = null },
        )
    }
}

/**
 * [ChartConfigPresetPanel] in a dialog for [targetName]. Applying a preset hands its content to
 * [onApply] and closes the dialog.
 */
@Composable
fun chartConfigPresetDialog(
    targetName: String,
    onDismiss: () -> Unit,
    contentProvider: (() -> ChartConfigPresetContent)? = null,
    onApply: (ChartConfigPresetContent) -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, modifier = Modifier.width(420.dp)) {
            Column {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    MobileCompatibleText("配置快照", Modifier.weight(1f).padding(start = 16.dp), style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = onDismiss, content = ChartConfigPresetPanelLambdas.closeIconLambda)
                }
                ChartConfigPresetPanel(
                    title = targetName,
                    subtitle = null,
                    contentProvider = contentProvider,
                    onApply = { onApply(it); onDismiss() },
                )
            }
        }
    }
}
