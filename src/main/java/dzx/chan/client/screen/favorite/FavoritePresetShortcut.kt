/*
 * Renders a compact dropdown button labelled with the name of the saved chart-config preset that
 * matches the current config, with a menu for applying, saving and managing presets. The preset
 * list is read through ChartConfigPresetRepository for the account target taken from
 * GlobalViewModel, and each load is stored in one Result that the menu branches on. That list
 * feeds findMatchingPreset, whose match drives both the button label and the checkmark beside the
 * menu row. Loading reruns when the target changes, when settings close, or each time the menu is
 * opened. String.ellipsize shortens the label, and PresetMenuMessage draws the status lines.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.chan.client.GlobalViewModel
import app.chan.client.theme.AppPopupStyle

import chan.client.chart.ChartConfigPreset
import chan.client.chart.ChartConfigPresetContent
import chan.client.chart.ChartConfigPresetRepository
import chan.client.chart.findMatchingPreset

@Composable
internal fun FavoritePresetShortcut(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    currentConfig: ChartConfigPresetContent,
    settingsOpen: Boolean,
    onApply: (ChartConfigPresetContent) -> Unit,
    onSaveCurrent: () -> Unit,
    onManage: () -> Unit,
) {
    val globalState by GlobalViewModel.stateFlow.collectAsState()
    val user = globalState.account
    val accountEpoch = globalState.accountEpoch
    val loggedIn = globalState.token != null
    // currentTarget is read directly rather than observed, so a new value is picked up only when
    // the account, account epoch or login state changes.
    val target = remember(user, accountEpoch, loggedIn) {
        GlobalViewModel.currentTarget
    }
    // Null means no load has finished yet. Keying on target resets it to null, so one account's
    // presets are never shown for another.
    var result by remember(target) {
        mutableStateOf<Result<List<ChartConfigPreset>>?>(null)
    }
    // Bumping this value is the only way to force a reload while target and settingsOpen stay the
    // same.
    var retryToken by remember(target) { mutableIntStateOf(0) }

    // Changing any key cancels the running effect and starts a new one. result is not cleared
    // first, so the previous list stays visible until the new load finishes. Nothing loads while
    // settings are open or without a target.
    LaunchedEffect(target, settingsOpen, retryToken) {
        if (target != null && !settingsOpen) {
            result = ChartConfigPresetRepository(target).listPresets()
        }
    }

    // A local copy is needed because a delegated var cannot be smart-cast in the when below.
    val loadedResult = result
    // Both "not loaded yet" and "failed" give an empty list here.
    val presets = loadedResult
        ?.getOrNull()
        .orEmpty()
    // Recomputed only when the list or the current config changes; a null result falls back to the
    // default label.
    val matchedPreset = remember(presets, currentConfig) {
        findMatchingPreset(presets, currentConfig)
    }

    // A matched name of six characters is cut to its first four plus "..."; one of four or fewer
    // is shown whole.
    val label = matchedPreset
        ?.name
        ?.let { name ->
            name.ellipsize()
        }
        ?: "配置快照"

    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = {
                if (!expanded) retryToken += 1
                onExpandedChange(!expanded)
            },
            modifier = Modifier.height(32.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) {
            Text(
                text = label,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            Icon(
                imageVector = if (expanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier.width(268.dp),
            shape = AppPopupStyle.shape,
            containerColor = AppPopupStyle.containerColor,
            tonalElevation = AppPopupStyle.tonalElevation,
            shadowElevation = AppPopupStyle.shadowElevation,
            border = AppPopupStyle.border,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes the free space so the settings icon sits at the row's end,
                // while wrapContentWidth keeps the text button itself at the start.
                TextButton(
                    onClick = {
                        onExpandedChange(false)
                        onSaveCurrent()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .wrapContentWidth(Alignment.Start),
                ) {
                    Text("保存当前配置")
                }
                IconButton(
                    onClick = {
                        onExpandedChange(false)
                        onManage()
                    },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Settings,
                        contentDescription = "管理配置快照",
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // Branch order matters: no target wins over any stale result, then loading, then
            // failure (the exception message or a fallback), then the list.
            when {
                target == null -> PresetMenuMessage("登录后可使用配置快照")

                loadedResult == null -> PresetMenuMessage("正在读取配置快照…")

                loadedResult.isFailure -> PresetMenuMessage(
                    loadedResult.exceptionOrNull()?.message ?: "读取配置快照失败",
                )

                else -> {
                    // The empty message is drawn and the Column below is still composed, but with
                    // no rows.
                    if (presets.isEmpty()) PresetMenuMessage("暂无配置快照")
                    // Height is capped at 264dp and the rest scrolls, so long lists do not stretch
                    // the popup.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 264.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        presets.forEach { preset ->
                            val isCurrent = preset.id == matchedPreset?.id
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = preset.name,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                                leadingIcon = {
                                    Box(
                                        modifier = Modifier.size(20.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        if (isCurrent) {
                                            Icon(
                                                imageVector = Icons.Outlined.Check,
                                                contentDescription = "当前配置",
                                                modifier = Modifier.size(18.dp),
                                                tint = MaterialTheme.colorScheme.primary,
                                            )
                                        }
                                    }
                                },
                                modifier = Modifier.semantics { selected = isCurrent },
                                onClick = {
                                    onExpandedChange(false)
                                    if (
                                        GlobalViewModel.currentTarget == target &&
                                        !preset.content.matchesCurrent(currentConfig)
                                    ) {
                                        onApply(preset.content)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

// Keeps at most four code points (surrogate pairs count as one) and appends "..." when cut.
fun String.ellipsize(): String {
    // end counts UTF-16 units, not code points. For "abcdef", four steps give end = 4 < 6, so the
    // result is "abcd...". For "ab", the third step finds end = 2 >= length and returns the string
    // unchanged.
    var end = 0
    repeat(4) {
        if (end >= length) return this
        val high = this[end].isHighSurrogate()
        // A high surrogate followed by a low one advances by two. Five emoji of two units each
        // give end = 8 of 10, so four emoji plus "..." are kept. A high surrogate with no low one
        // after it counts as one unit.
        end += if (high && end + 1 < length && this[end + 1].isLowSurrogate()) 2 else 1
    }
    // A string of exactly four code points ends the loop with end == length and is returned
    // without "...".
    return if (end >= length) this else substring(0, end) + "..."
}

@Composable
private fun PresetMenuMessage(text: String) {
    // The padding lines the status text up with the menu content, and onSurfaceVariant in
    // bodySmall keeps it visually below the preset rows.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
