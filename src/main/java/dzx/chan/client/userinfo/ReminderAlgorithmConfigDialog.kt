/*
 * A modal dialog for editing the chart-based detection parameters stored with a single reminder.
 * It edits a local copy of the passed-in BacktestChartConfig. The primary and secondary config
 * panels, the restore-from-global button and the snapshot preset dialog each replace that local
 * copy. The caller sees nothing until the apply button validates the copy and hands it to
 * onConfirm. Cancel, the close icon and the dialog's own dismiss request all call onDismiss, which
 * drops the edits.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.chan.client.GlobalViewModel
import chan.client.chart.chartConfigPresetDialog
import app.chan.client.mobile.MobileCompatibleText
import quant.chan.client.screen.backtest.BacktestChartConfig
import quant.chan.client.screen.backtest.BacktestPrimaryChartConfigPanel
import quant.chan.client.screen.backtest.BacktestSecondaryChartConfigPanel
import quant.chan.client.screen.backtest.applyPreset

/**
 * The dialog never hides itself: the caller controls visibility, and must close it from onDismiss
 * or onConfirm. onConfirm only receives a config whose validate() call returned without throwing.
 */
@Composable
fun ReminderAlgorithmConfigDialog(
    initialConfig: BacktestChartConfig,
    onDismiss: () -> Unit,
    onConfirm: (BacktestChartConfig) -> Unit,
) {
    // Both edit states are keyed on initialConfig. If the caller passes a different config, the
    // tab resets to PRIMARY and any in-progress edits are discarded.
    var selectedTab by remember(initialConfig) { mutableStateOf(ChartPanel.PRIMARY) }
    var chartConfig by remember(initialConfig) { mutableStateOf(initialConfig) }
    // This flag is not keyed, so an open snapshot dialog stays open when initialConfig changes.
    var presetDialogVisible by remember { mutableStateOf(false) }

    // A back press or an outside tap reaches onDismiss, so it discards edits the same way the
    // cancel button does.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.width(1000.dp),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 8.dp,
            shadowElevation = 18.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        MobileCompatibleText(
                            "提醒检测参数",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        MobileCompatibleText(
                            "这些参数只随当前提醒保存，不会修改自选或其它提醒。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "关闭提醒参数配置")
                    }
                }

                // Tab labels come from ChartPanel.entries in declaration order, and the selected
                // index is the enum ordinal. Reordering the enum changes both the tab order and
                // the index-to-panel mapping together.
                ChanTabRow(
                    tabs = ChartPanel.entries.map { it.label },
                    selectedTabIndex = selectedTab.ordinal,
                    onSelectedTabIndexChange = { selectedTab = ChartPanel.entries[it] },
                    textStyle = MaterialTheme.typography.titleMedium,
                )

                // Only the selected panel is composed. Each panel writes back just its own half
                // through copy, so edits on the other tab survive switching. Both panels use the
                // same 520dp height.
                when (selectedTab) {
                    ChartPanel.PRIMARY -> {
                        BacktestPrimaryChartConfigPanel(
                            config = chartConfig.primary,
                            modifier = Modifier.height(520.dp),
                            onChange = { primary ->
                                chartConfig = chartConfig.copy(primary = primary)
                            },
                        )
                    }

                    ChartPanel.SECONDARY -> {
                        BacktestSecondaryChartConfigPanel(
                            config = chartConfig.secondary,
                            modifier = Modifier.height(520.dp),
                            onChange = { secondary ->
                                chartConfig = chartConfig.copy(secondary = secondary)
                            },
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight(1f) on this inner row takes the free width, which pushes the
                    // cancel and apply buttons to the right edge.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The global state is read once, at click time, and is not observed. This
                        // replaces both the primary and secondary halves, discarding every
                        // reminder-specific edit, but it does not confirm anything.
                        TextButton(onClick = {
                            val globalState = GlobalViewModel.instance.stateFlow.value
                            chartConfig = BacktestChartConfig.fromChartConfig(
                                globalState.primaryChartConfig,
                                globalState.secondaryChartConfig
                            )
                        }) {
                            Icon(Icons.Filled.Refresh, contentDescription = null)
                            Text("恢复全局", modifier = Modifier.padding(start = 4.dp))
                        }

                        // The snapshot dialog is composed after the main Dialog, at the end of
                        // this function.
                        TextButton(onClick = { presetDialogVisible = true }) {
                            Icon(Icons.Filled.CameraAlt, contentDescription = null)
                            Text("快照", modifier = Modifier.padding(start = 4.dp))
                        }
                    }

                    OutlinedButton(onClick = onDismiss) {
                        Text("取消")
                    }
                    Button(
                        modifier = Modifier.padding(start = 8.dp),
                        onClick = {
                            runCatching { chartConfig.validate() }
                                .onFailure {
                                    ToasterViewModel.showWarning(it.message ?: "检测参数不合法")
                                }
                                .onSuccess {
                                    // The current local copy is passed on only after validation
                                    // succeeds.
                                    onConfirm(chartConfig)
                                }
                        },
                    ) {
                        Text("应用")
                    }
                }
            }
        }
    }

    // The preset dialog receives the current chartConfig through applyPreset. The result of
    // applyPreset replaces the whole local copy, on whichever tab the user is on.
    if (presetDialogVisible) {
        chartConfigPresetDialog(
            "当前提醒的检测参数",
            onDismiss = { presetDialogVisible = false },
            onApply = { chartConfig = applyPreset(it, chartConfig) },
        )
    }
}
