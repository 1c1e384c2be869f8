/*
 * Renders a full-screen form for creating or editing a monitor plan, with a name field, a
 * grid-layout picker, one block per cell for choosing a security and a period, and a bottom
 * cancel/save bar. The form keeps no copy of the plan. Each edit builds a new MonitorPlan with
 * copy and hands it to onChange, so the screen only changes once the caller passes the updated
 * plan back in. Layout picks go to onLayoutChange instead, and per-cell edits go through
 * withCellReplaced. While saving is true, almost every input is disabled.
 */
package dzx.chan.client.mobile.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chan.client.chart.ChartConfigPresetContent
import chan.client.chart.chartConfigPresetDialog
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.MobileFormChoice
import app.chan.client.mobile.MobileFormChoiceText
import app.chan.client.mobile.ThemeColor
import app.chan.client.mobile.mobileTextInput
import dzx.chan.client.model.Security
import app.chan.client.monitor.MonitorCell
import app.chan.client.monitor.MonitorLayout
import app.chan.client.monitor.MonitorPlan
import app.chan.client.monitor.freqLabel
import app.chan.client.monitor.monitorLayoutThumbnail
import dzx.chan.client.userinfo.SecuritySearchField

/**
 * The plan argument is the only source of truth for what is shown. A revision of 0L is treated as
 * a plan that has not been created yet, which switches the title and shows the creation note.
 */
@Composable
fun MobileMonitorEditorForm(
    plan: MonitorPlan,
    securities: List<Security>,
    onChange: (MonitorPlan) -> Unit,
    onLayoutChange: (MonitorLayout) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    saving: Boolean,
    loadingSecurities: Boolean,
    error: String?,
    onRetrySecurities: () -> Unit,
) {
    // Keying remember on plan.id closes the preset dialog when a different plan is shown, but
    // keeps it open while the same plan is being edited.
    var showSnapshotPresetDialog by remember(plan.id) { mutableStateOf(false) }
    if (showSnapshotPresetDialog) {
        // The dialog starts from the plan's current primary and secondary configs. Applying a
        // preset replaces both in one onChange: the primary is derived from the preset together
        // with the current primary, and the secondary is taken from the preset as is.
        chartConfigPresetDialog(
            targetName = "当前盯盘草稿（所有格子）",
            onDismiss = { showSnapshotPresetDialog = false },
            contentProvider = { ChartConfigPresetContent(plan.primaryConfig, plan.secondaryConfig) },
            onApply = { preset -> onChange(plan.copy(primaryConfig = preset.primaryFor(plan.primaryConfig), secondaryConfig = preset.secondary)) }
        )
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // imePadding shrinks the column while the soft keyboard is open, so the save bar stays
        // above it.
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back is disabled during a save, just like the cancel button, so the form cannot
                // be left while onSave is still running.
                IconButton(onClick = onDismiss, enabled = !saving) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                // Weight 1f gives the title all the width between the back button and the spacer.
                MobileCompatibleText(
                    text = if (plan.revision == 0L) "创建盯盘" else "编辑盯盘",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
                // This spacer matches the 48dp width of a Material3 IconButton, so the title stays
                // centred on the screen rather than in the space right of the back button.
                Spacer(Modifier.width(48.dp))
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) lets the list fill the height left between the header and the bottom bar,
            // and it scrolls when the cells overflow.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        MobileCompatibleText("盯盘名称", fontWeight = FontWeight.Bold)
                        // Input is cut to its first 40 characters by take(40), so pasting 50
                        // characters keeps only the first 40. The count is in UTF-16 units.
                        OutlinedTextField(
                            value = plan.name,
                            onValueChange = { onChange(plan.copy(name = it.take(40))) },
                            modifier = Modifier.fillMaxWidth().mobileTextInput(),
                            singleLine = true,
                            enabled = !saving,
                            placeholder = { MobileCompatibleText(" 输入名称 ") },
                        )
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        MobileCompatibleText("网格布局", fontWeight = FontWeight.Bold)
                        // Layouts are laid out in rows of at most four. Because every choice has
                        // weight 1f, a short last row stretches its items: with six layouts, the
                        // second row's two items would each take half the width.
                        MonitorLayout.entries.chunked(4).forEach { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // A layout pick is reported through onLayoutChange rather than
                                // onChange, which leaves it to the caller to decide how the plan's
                                // cells follow the new layout.
                                row.forEach { layout ->
                                    MobileFormChoice(
                                        selected = plan.layout == layout,
                                        onClick = { onLayoutChange(layout) },
                                        modifier = Modifier.weight(1f).height(84.dp),
                                        enabled = !saving,
                                    ) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            monitorLayoutThumbnail(layout, LocalContentColor.current)
                                            Spacer(Modifier.height(4.dp))
                                            MobileCompatibleText(layout.title, fontSize = 11.sp, maxLines = 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // One item per cell, keyed by cell.id, so each item's state stays with its cell
                // even if the cells move. LazyColumn needs these keys to be unique within the
                // list.
                plan.cells.forEachIndexed { index, cell ->
                    item(key = cell.id) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The shown number is the index plus one, so the first cell reads 网格
                            // 1.
                            MobileCompatibleText("网格 ${index + 1}", fontWeight = FontWeight.Bold)
                            MobileCompatibleText("证券", style = MaterialTheme.typography.bodySmall)
                            // The callbacks capture the index and cell from this composition.
                            // Every edit copies that cell and writes it back at the same position.
                            SecuritySearchField(
                                securities = securities,
                                selectedCode = cell.security?.code,
                                onSelect = { security -> onChange(plan.withCellReplaced(index, cell.copy(security = security))) },
                                modifier = Modifier.fillMaxWidth(),
                                loading = loadingSecurities,
                                idlePlaceholder = "请选择证券",
                                focusedPlaceholder = "代码、名称或拼音",
                                popupMaxHeight = 300.dp,
                                enabled = !saving,
                                selectedDisplayText = cell.security?.let { security -> "${security.name} ${security.symbol}" },
                                inputHeight = 48.dp,
                                onQueryChange = { query ->
                                    // 输入与当前已选代码不一致时，立即清空选择
                                    if (query != cell.security?.code) {
                                        // The cleared cell is written through onChange like any
                                        // other edit, so the caller sees a cell whose security is
                                        // null.
                                        onChange(plan.withCellReplaced(index, cell.copy(security = null)))
                                    }
                                },
                            )
                            // The period row comes after the security field within the same cell
                            // block.
                            MobileCompatibleText("周期", style = MaterialTheme.typography.bodySmall)
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // There is one choice per KlineFreq entry, all sharing the row
                                // width equally. The entry equal to cell.period is marked as
                                // selected.
                                KlineFreq.entries.forEach { freq ->
                                    MobileFormChoiceText(
                                        text = freqLabel(freq),
                                        selected = freq == cell.period,
                                        onClick = { onChange(plan.withCellReplaced(index, cell.copy(period = freq))) },
                                        modifier = Modifier.weight(1f),
                                        enabled = !saving,
                                        height = 40.dp,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
                // The error item appears only when error is non-null.
                if (error != null) {
                    item {
                        MobileCompatibleText(error, color = MaterialTheme.colorScheme.error)
                        // The retry button shows only when no securities have arrived and none are
                        // loading, so it is hidden while a load is in progress.
                        if (securities.isEmpty() && !loadingSecurities) {
                            TextButton(onClick = onRetrySecurities) { MobileCompatibleText("刷新证券券池") }
                        }
                    }
                }
                // This item has a fixed key so it cannot clash with the cell ids used above.
                item(key = "chart-config-preset") {
                    TextButton(
                        onClick = { showSnapshotPresetDialog = true },
                        enabled = !saving,
                    ) {
                        MobileCompatibleText("配置预设")
                    }
                }
                // The note appears only in create mode, meaning revision 0L.
                if (plan.revision == 0L) {
                    item(key = "creation-parameters-note") {
                        MobileCompatibleText(
                            text = "创建后不可编辑证券、调度周期和网格层数",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls the same onDismiss as the back arrow in the header.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), enabled = !saving) {
                    MobileCompatibleText("取消")
                }
                // Save is enabled only when no save is running and plan.validationError() returns
                // null. Its disabled colour is the theme colour at 45% alpha.
                Button(
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                    enabled = !saving && plan.validationError() == null,
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.instance.color, disabledContainerColor = ThemeColor.instance.color.copy(alpha = 0.45f)),
                ) {
                    // While saving, an 18dp spinner and an 8dp gap are placed before the label.
                    if (saving) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    // The label switches together with the spinner, so the two always agree.
                    MobileCompatibleText(if (saving) "保存中" else "保存")
                }
            }
        }
    }
}

/**
 * mapIndexed builds a new list of the same size with only the entry at index replaced. For three
 * cells and index 1 the result is [c0, cell, c2]; an index outside the range leaves every cell as
 * it was.
 */
private fun MonitorPlan.withCellReplaced(index: Int, cell: MonitorCell) =
    copy(cells = cells.mapIndexed { current, existing -> if (current == index) cell else existing })
