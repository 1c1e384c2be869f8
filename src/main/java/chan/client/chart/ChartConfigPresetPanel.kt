/*
 * Shows the signed-in account's chart config presets and lets the user apply, save, rename,
 * overwrite and delete them. The panel's mutable states are shared with the loader, the list rows
 * and initPresetState, which write them directly. The list loads once the user is logged in, and
 * reloads when refreshKey changes or the internal reload counter is bumped. Rows pick a preset
 * through selectedId, and an effect applies it. Dialog actions go through execute, which closes
 * the dialog, runs the repository call and reloads on success.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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
 * rename and delete. [refreshKey] reloads the list when it changes; a new nonzero [saveRequest] opens
 * the name box for saving the current config.
 */
@Composable
fun ChartConfigPresetPanel(
    title: String,
    subtitle: String?,
    contentProvider: (() -> ChartConfigPresetContent)?,
    onApply: (ChartConfigPresetContent) -> Unit,
    modifier: Modifier = Modifier,
    refreshKey: Long = 0L,
    saveRequest: Long = 0L,
) {
    val globalState by GlobalViewModel.stateFlow.collectAsState()
    val loggedIn = globalState.isLoggedIn
    // The target is read again only when the account, its epoch or the login flag changes.
    // Everything keyed on target below is reset when the user switches accounts.
    val target = remember(globalState.account, globalState.accountEpoch, loggedIn) { GlobalViewModel.currentTarget }
    val repository = remember(target) { ChartConfigPresetRepository(target) }
    val scope = rememberCoroutineScope()
    val presets = remember(target) { mutableStateOf<List<ChartConfigPreset>>(emptyList()) }
    val error = remember(target) { mutableStateOf<String?>(null) }
    // These states are not keyed on target, so the loading flag, the dialog and the text fields
    // outlive an account switch.
    val isLoading = remember { mutableStateOf(false) }
    val panelOpen = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    var reload by remember { mutableIntStateOf(0) }
    var appliedId by remember(target) { mutableStateOf<String?>(null) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val titleState = remember { mutableStateOf<String?>(null) }
    val nameState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    val dialogState = remember { mutableStateOf<PresetDialogState?>(null) }
    // The load object is remembered only per repository, so it reads the provider through this
    // updated state and always sees the latest one. A missing provider becomes a lambda that
    // returns null.
    val currentContent = rememberUpdatedState<() -> ChartConfigPresetContent?>(contentProvider ?: { null })
    val load = remember(repository) {
        PresetLoadCoroutine(repository, isLoading, error, listState, presets, panelOpen, titleState, currentContent)
    }

    // This runs again whenever any key changes. The refresh button and every successful save or
    // delete increment reload, which forces a new fetch even when the repository is unchanged.
    LaunchedEffect(repository, loggedIn, refreshKey, reload) {
        if (loggedIn) load(this)
    }
    // This opens the Save dialog with an empty preset id, revision 0 and an empty name field,
    // using the config content taken at the moment of the call.
    val openSave = { content: ChartConfigPresetContent ->
        initPresetState(
            nameState, descriptionState, titleState, dialogState,
            PresetDialogState.Save(presetId = "", revision = 0L, baseContent = content, currentName = null),
        )
    }
    // Zero means no request. Sending the same nonzero value again does not reopen the dialog. If a
    // request is pending while logged out, the dialog opens on login, because the effect restarts
    // when loggedIn changes.
    LaunchedEffect(saveRequest, loggedIn) {
        if (saveRequest != 0L && loggedIn) contentProvider?.let { openSave(it()) }
    }
    // ApplyPresetAction picks a preset by id; it is applied here and the pick cleared, so it can be picked again.
    LaunchedEffect(selectedId.value) {
        // The list is read when the effect runs. An id that is not in the loaded list, or a null
        // id, does nothing, and in that case the pick is not cleared.
        val preset = presets.value.find { it.id == selectedId.value } ?: return@LaunchedEffect
        appliedId = preset.id
        onApply(preset.content)
        selectedId.value = null
    }
    // The provider is called only when the list or the provider instance changes. Config edits
    // made through the same provider instance do not recompute this value until one of those keys
    // changes.
    val current = remember(presets.value, contentProvider) { findMatchingPreset(presets.value, contentProvider?.invoke()) }
    // This is rebuilt on every recomposition. It gets the same MutableState objects, so row
    // actions write straight into the panel's selection, panel flag and dialog state.
    val rowItem = PresetListItem(
        presets.value, presets.value.find { it.id == appliedId }, current, contentProvider,
        selectedId, panelOpen, titleState, nameState, descriptionState, dialogState,
    )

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
                TextButton(onClick = { openSave(contentProvider()) }, content = ChartConfigPresetPanelLambdas.saveConfigLambda)
            }
            IconButton(onClick = { reload++ }, content = ChartConfigPresetPanelLambdas.refreshLambda)
        }
        error.value?.let { MobileCompatibleText(it, color = MaterialTheme.colorScheme.error) }
        // The empty hint is hidden while an error is shown, so a failed load shows only the error
        // message.
        if (presets.value.isEmpty() && error.value == null) MobileCompatibleText("暂无配置快照", color = Color.Gray)
        // The height is capped so a long list scrolls inside the panel. Rows are keyed by preset
        // id, so ids must be unique, because LazyColumn rejects duplicate keys.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp), state = listState) {
            items(presets.value.size, key = { presets.value[it].id }) { index -> rowItem.PresetItemContent(this, index) }
        }
    }

    // The dialog is closed before the call starts. The Save result is mapped to Unit so both
    // branches yield the same Result type. Success bumps reload to fetch the list again, and
    // failure shows the exception message in the panel's error line.
    fun execute(command: PresetCommand, name: String) {
        dialogState.value = null
        scope.launch {
            when (command) {
                is PresetCommand.Save -> repository.savePreset(command.id, name, command.revision, command.content).map { }
                is PresetCommand.Delete -> repository.deletePreset(command.preset)
            }.onSuccess { reload++ }.onFailure { error.value = it.message }
        }
    }
    // The open dialog follows dialogState. The Save name field keeps at most 40 characters, and
    // its confirm button stays disabled while the name is blank. Example: pasting a 50-character
    // name keeps its first 40 characters.
    when (val state = dialogState.value) {
        is PresetDialogState.Save -> AlertDialog(
            onDismissRequest = { dialogState.value = null },
            title = ChartConfigPresetPanelLambdas.snapshotNameLambda,
            text = {
                OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it.take(40) }, singleLine = true)
            },
            confirmButton = {
                TextButton(enabled = nameState.value.isNotBlank(), onClick = {
                    execute(PresetCommand.Save(state.presetId, state.revision, state.baseContent, state.currentName, state.replaceWithCurrentState), nameState.value)
                }) { MobileCompatibleText("保存") }
            },
            dismissButton = { TextButton(onClick = { dialogState.value = null }, content = ChartConfigPresetPanelLambdas.cancelLambda) },
        )
        is PresetDialogState.Delete -> ConfirmDialog(
            title = titleState.value.orEmpty(),
            message = descriptionState.value,
            confirmText = "删除",
            onConfirm = { execute(PresetCommand.Delete(state.preset), "") },
            onDismiss = { dialogState.value = null },
        )
        null -> Unit
    }
}

/** What the panel's dialog is open for: saving (new, rename or overwrite) or deleting a preset. */
internal sealed interface PresetDialogState {
    /**
     * The save command receives all five fields unchanged, including replaceWithCurrentState,
     * which defaults to false.
     */
    data class Save(
        val presetId: String,
        val revision: Long,
        val baseContent: ChartConfigPresetContent,
        val currentName: String?,
        val replaceWithCurrentState: Boolean = false,
    ) : PresetDialogState

    data class Delete(val preset: ChartConfigPreset) : PresetDialogState
}

/** Opens the panel's dialog for [state], with [name] in the name field. */
internal fun initPresetState(
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    titleState: MutableState<String?>,
    dialogState: MutableState<PresetDialogState?>,
    state: PresetDialogState,
    name: String = "",
) {
    // Only Delete gets a fixed title and a confirmation that names the preset. Any Save state
    // clears both fields, so text from an earlier delete dialog does not carry over.
    nameState.value = name
    titleState.value = if (state is PresetDialogState.Delete) "删除配置快照" else null
    descriptionState.value = if (state is PresetDialogState.Delete) "确定删除「${state.preset.name}」吗？" else ""
    dialogState.value = state
}

internal fun getPresetDescription(selectedId: MutableState<String?>): String? = selectedId.value

internal fun isPresetPanelOpen(panelOpen: MutableState<Boolean>): Boolean = panelOpen.value

internal suspend fun loadPresets(
    repository: ChartConfigPresetRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    listState: LazyListState,
    presetList: MutableState<List<ChartConfigPreset>>,
    isPanelOpen: MutableState<Boolean>,
    titleState: MutableState<String?>,
    currentContent: State<() -> ChartConfigPresetContent?>,
) {
    isLoading.value = true
    // On success the list is replaced and the old error cleared. On failure the previous list
    // stays and only the message changes. isLoading is reset after either outcome.
    repository.listPresets().onSuccess { presetList.value = it; errorMessage.value = null }.onFailure { errorMessage.value = it.message }
    isLoading.value = false
}

/** One preset row: its name and badge, apply, rename, overwrite with the current config (when given) and delete. */
@Composable
internal fun showPresetPanel(
    preset: ChartConfigPreset,
    selected: Boolean,
    status: String?,
    isHovered: Boolean,
    onApply: () -> Unit,
    onSave: () -> Unit,
    onSaveWithContent: (() -> Unit)?,
    onDelete: () -> Unit,
) {
    // Clicking the name applies the preset, just like the Apply button. The overwrite button
    // appears only when a callback for it is given.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the name all the spare width, which keeps the optional status badge
            // at the row's end.
            MobileCompatibleText(preset.name, Modifier.weight(1f).clickable(onClick = onApply))
            if (status != null) MobileCompatibleText(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
        Row {
            TextButton(onClick = onApply) { MobileCompatibleText("应用") }
            TextButton(onClick = onSave) { ChartConfigPresetPanelLambdas.renameLambda() }
            if (onSaveWithContent != null) {
                TextButton(onClick = onSaveWithContent) { ChartConfigPresetPanelLambdas.overwriteLambda() }
            }
            TextButton(onClick = onDelete) { MobileCompatibleText("删除") }
        }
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
    // The dialog is 420 dp wide. It passes no refreshKey or saveRequest, so the panel loads once
    // on login and never opens the save box by itself. The wrapped onApply dismisses the dialog
    // after handing over the content.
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
