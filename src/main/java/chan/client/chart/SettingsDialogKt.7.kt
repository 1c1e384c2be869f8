package chan.client.chart

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import co.touchlab.kermit.Logger
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import app.chan.client.chart.indicator.PenConfig
import app.chan.client.chart.indicator.PenPivotConfig
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.indicator.SegmentConfig

/**
 * 功能：读取 Int 可变状态值。
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * 功能：写入 Int 可变状态值。
 */
private fun writeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * 功能：读取字符串可变状态值。
 */
private fun readStringState(state: MutableState<String>): String = state.value

/**
 * 功能：写入字符串可变状态值。
 */
private fun writeStringState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * 功能：读取 Long 可变状态值。
 */
private fun readLongState(state: MutableLongState): Long = state.longValue

/**
 * 功能：写入 Long 可变状态值。
 */
private fun writeLongState(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * 功能：读取指标索引状态。
 */
private fun readIndexState(state: MutableIntState): Int = state.intValue

/**
 * 功能：写入指标索引状态。
 */
private fun writeIndexState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * 功能：读取标签页状态。
 */
private fun readTabState(state: MutableIntState): Int = state.intValue

/**
 * 功能：写入标签页状态。
 */
private fun writeTabState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * 功能：读取颜色列表状态。
 */
private fun readPaletteState(state: MutableState<List<Color>>): List<Color> = state.value

/**
 * 功能：读取布尔状态值。
 */
private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

/**
 * 功能：写入布尔状态值。
 */
private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * 功能：读取布尔状态值。
 */
private fun readVisibleState(state: MutableState<Boolean>): Boolean = state.value

/**
 * 功能：读取颜色列表状态。
 */
private fun readLegendState(state: MutableState<List<Color>>): List<Color> = state.value

/**
 * 功能：读取布尔状态值。
 */
private fun readEnabledState(state: MutableState<Boolean>): Boolean = state.value

/**
 * 功能：写入布尔状态值。
 */
private fun writeEnabledState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * 功能：空操作回调。
 */
private fun noOp() = Unit

/**
 * 功能：将 Long 状态清零，并把标签页状态设为 2。
 */
private fun resetSelection(
    selectedIndicatorIndex: MutableLongState,
    selectedTab: MutableIntState
) {
    // Clears the Long selection to 0 and then sets tab 2.
    writeLongState(selectedIndicatorIndex, 0L)
    writeIntState(selectedTab, 2)
}

/**
 * 功能：处理主图指标选择，无 VIP 权限时选择 VIP 指标只调用回调。
 */
private fun onPrimaryIndicatorSelected(
    hasVip: Boolean,
    onRequireVip: () -> Unit,
    log: Logger,
    name: MutableState<String>,
    selectedIndicatorIndex: MutableIntState,
    selectedTab: MutableIntState,
    chartIndicator: PrimaryChartIndicatorType
) {
    // Continue when the indicator is not a VIP feature or the user has VIP. Otherwise only
    // onRequireVip runs, and name, index and tab stay unchanged.
    if (!chartIndicator.requiresVipFeature() || hasVip) {
        writeStringState(name, chartIndicator.name)
        // Index 0 marks a primary-chart indicator. onSecondaryIndicatorSelected writes 1 for the
        // secondary chart.
        writeIndexState(selectedIndicatorIndex, 0)
        log.d { "PrimaryChartIndicator: $chartIndicator" }
        // The tab switches to 1 only after name and index are written, so the tab that opens sees
        // the new selection.
        writeIntState(selectedTab, 1)
        return
    }
    onRequireVip()
}

/**
 * 功能：处理副图指标选择并切换标签页。
 */
private fun onSecondaryIndicatorSelected(
    log: Logger,
    name: MutableState<String>,
    selectedIndicatorIndex: MutableIntState,
    selectedTab: MutableIntState,
    chartIndicator: SecondaryChartIndicatorType
) {
    writeStringState(name, chartIndicator.name)
    // Index 1 marks a secondary-chart indicator, matching the 0 written for primary selections.
    writeIndexState(selectedIndicatorIndex, 1)
    log.d { "SecondaryChartIndicator: $chartIndicator" }
    writeIntState(selectedTab, 1)
}

/**
 * 功能：通过 MVI Intent 下发主图配置。
 */
private fun dispatchPrimaryConfig(
    primaryViewModel: PrimaryChartViewModel,
    config: PrimaryChartConfig
) {
    primaryViewModel.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(config))
}

/**
 * 功能：通过 MVI Intent 下发副图配置。
 */
private fun dispatchSecondaryConfig(
    secondaryViewModel: SecondaryChartViewModel,
    config: SecondaryChartConfig
) {
    secondaryViewModel.handleIntent(SecondaryChartIntent.ChangeConfig(config))
}

/**
 * 功能：设置当前指标的选中索引。
 */
private fun selectIndex(
    selectedIndicatorIndex: MutableIntState,
    index: Int
) {
    writeIndexState(selectedIndicatorIndex, index)
}

/**
 * 功能：将 Int 状态重置为 0。
 */
private fun resetIndex(targetSelectedIndicatorIndex: MutableIntState) {
    writeIntState(targetSelectedIndicatorIndex, 0)
}

/**
 * 功能：重置当前标签页。
 */
private fun resetTab(targetSelectedTab: MutableIntState) {
    writeIntState(targetSelectedTab, 0)
}

/**
 * 功能：应用图表配置预设，笔类型变化时另行通知外部。
 */
private fun applyPreset(
    viewModel: PrimaryChartViewModel,
    onConfigChanged: (PrimaryChartConfig, SecondaryChartConfig?) -> Unit,
    onPenConfigChanged: (PrimaryChartConfig, PenConfig, PenConfig) -> Unit,
    content: ChartConfigPresetContent
) {
    // Read the current config before applying, so the old pen type is still there to compare with
    // the preset's.
    val current = viewModel.config.value
    val nextPrimary = content.primaryFor(current)
    // No intent goes to the view model here. The callback gets the preset's primary and secondary
    // configs, and the secondary may be null.
    onConfigChanged(nextPrimary, content.secondary)
    // Only a change of penType fires onPenConfigChanged. A preset that changes other pen fields
    // with the same type does not, and when it does fire, it fires after onConfigChanged.
    if (current.pen.penType != nextPrimary.pen.penType) {
        onPenConfigChanged(nextPrimary, current.pen, nextPrimary.pen)
    }
}

/**
 * 功能：生成当前图表配置预设内容。
 */
private fun buildPresetContent(
    viewModel: PrimaryChartViewModel,
    secondaryViewModel: SecondaryChartViewModel
): ChartConfigPresetContent {
    // Snapshots both view models' values at the moment the preset is requested.
    return ChartConfigPresetContent(
        primary = viewModel.config.value,
        secondary = secondaryViewModel.configState.value
    )
}

/**
 * 功能：渲染图表配置预设操作行，统一保存/加载入口。
 */
@Composable
private fun ColumnScope.SettingsDialogRow(
    title: String,
    subtitle: String,
    refreshKeyState: MutableLongState,
    primaryViewModel: PrimaryChartViewModel,
    secondaryViewModel: SecondaryChartViewModel,
    onConfigChanged: (PrimaryChartConfig, SecondaryChartConfig?) -> Unit,
    onPenConfigChanged: (PrimaryChartConfig, PenConfig, PenConfig) -> Unit
) {
    // The refresh key is read during composition, so a change to refreshKeyState recomposes the
    // panel with the new key.
    ChartConfigPresetPanel(
        title = title,
        modifier = Modifier.weight(1f),
        subtitle = subtitle,
        enableCurrentScope = true,
        refreshKey = readLongState(refreshKeyState),
        onPresetRequested = { buildPresetContent(primaryViewModel, secondaryViewModel) },
        onContentLoaded = { content ->
            applyPreset(
                viewModel = primaryViewModel,
                onConfigChanged = onConfigChanged,
                onPenConfigChanged = onPenConfigChanged,
                content = content
            )
        }
    )
}

/**
 * 功能：设置价格轴标签位置。
 */
private fun setAxisLabelPosition(
    current: PrimaryChartConfig,
    viewModel: PrimaryChartViewModel,
    onConfigChanged: (PrimaryChartConfig, ChartAxisLabelPosition, ChartAxisLabelPosition) -> Unit,
    position: ChartAxisLabelPosition
) {
    val next = current.copy(axisLabelPosition = position)
    dispatchPrimaryConfig(viewModel, next)
    // The previous position comes from current, which copy left unchanged.
    onConfigChanged(next, current.axisLabelPosition, position)
}

/**
 * 功能：设置刻度可见性。
 */
private fun setScaleVisible(
    scaleVisible: Boolean,
    currentSecondaryTab: Boolean,
    viewModel: PrimaryChartViewModel,
    currentConfig: PrimaryChartConfig,
    onConfigChanged: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    secondaryViewModel: SecondaryChartViewModel
) {
    // On the secondary tab only the secondary view model changes. The primary config is untouched
    // and onConfigChanged is not called.
    if (currentSecondaryTab) {
        secondaryViewModel.handleIntent(SecondaryChartIntent.ChangeScaleVisible(scaleVisible))
        return
    }
    val nextPrimaryConfig = currentConfig.copy(scaleVisible = scaleVisible)
    dispatchPrimaryConfig(viewModel, nextPrimaryConfig)
    onConfigChanged(nextPrimaryConfig, currentConfig.scaleVisible, scaleVisible)
}

/**
 * 功能：恢复刻度可见性与价格轴标签位置的默认值，同步主图与副图配置。
 */
private fun toggleSecondaryScale(
    currentSecondaryTab: Boolean,
    viewModel: PrimaryChartViewModel,
    currentConfig: PrimaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    onConfigChanged: (PrimaryChartConfig, PrimaryChartConfig, PrimaryChartConfig) -> Unit
) {
    val defaultConfig = PrimaryChartConfig()
    // Only the secondary view model's scale visibility is reset. Its other settings are kept.
    if (currentSecondaryTab) {
        val default = SecondaryChartConfig()
        secondaryViewModel.handleIntent(SecondaryChartIntent.ChangeScaleVisible(default.scaleVisible))
    }
    // On the secondary tab the primary's scaleVisible is kept. axisLabelPosition is reset to the
    // default on either tab.
    val nextPrimaryConfig = currentConfig.copy(
        scaleVisible = if (currentSecondaryTab) currentConfig.scaleVisible else defaultConfig.scaleVisible,
        axisLabelPosition = defaultConfig.axisLabelPosition
    )
    dispatchPrimaryConfig(viewModel, nextPrimaryConfig)
    // Always called, with the old and new primary configs, even when only the secondary tab was
    // reset.
    onConfigChanged(nextPrimaryConfig, currentConfig, nextPrimaryConfig)
}

/**
 * 功能：下发主图笔配置，同时通知外部。
 */
private fun setPen(
    viewModel: PrimaryChartViewModel,
    currentConfig: PrimaryChartConfig,
    onConfigChanged: (
        PrimaryChartConfig,
        PenConfig,
        PenConfig
    ) -> Unit,
    pen: PenConfig
) {
    // The intent is sent before the callback. The config passed below is built from currentConfig,
    // not read back from the view model.
    viewModel.onIntent(PrimaryChartConfigIntent.PenConfigChange(pen))

    // Passes a copy of the pre-change pen as the old value and the new pen as the new one.
    onConfigChanged(currentConfig.copy(pen = pen), currentConfig.pen.copy(), pen)
}

/**
 * 功能：下发笔中枢配置，同时通知外部。
 */
private fun setPenPivot(
    viewModel: PrimaryChartViewModel,
    currentConfig: PrimaryChartConfig,
    onConfigChanged: (
        PrimaryChartConfig,
        PenPivotConfig,
        PenPivotConfig
    ) -> Unit,
    penPivot: PenPivotConfig
) {
    viewModel.onIntent(PrimaryChartConfigIntent.PenPivotConfigChange(penPivot))
    // Same order as setPen: intent first, then the callback with the old and new pen pivot.
    onConfigChanged(currentConfig.copy(penPivot = penPivot), currentConfig.penPivot.copy(), penPivot)
}

/**
 * 功能：下发线段配置，同时通知外部。
 */
private fun setSegment(
    viewModel: PrimaryChartViewModel,
    currentConfig: PrimaryChartConfig,
    onConfigChanged: (
        PrimaryChartConfig,
        SegmentConfig,
        SegmentConfig
    ) -> Unit,
    segment: SegmentConfig
) {
    viewModel.onIntent(PrimaryChartConfigIntent.SegmentConfigChange(segment))
    // Same order as setPen: intent first, then the callback with the old and new segment.
    onConfigChanged(currentConfig.copy(segment = segment), currentConfig.segment.copy(), segment)
}
