/*
 * Holds the secondary chart's display config as a StateFlow and applies SecondaryChartIntent
 * values to it. Each intent does one of three things: it replaces the whole config, sets one
 * visibility flag, or flips one flag from its current value. When persist is true, the resulting
 * config is then written to Preferences2, and GlobalViewModel is told to mark the SECONDARY_CHART
 * section dirty and to sync chart settings. setConfig replaces the state without any of those
 * calls.
 */
package app.chan.client.chart.indicator

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.UserConfigSection
import dzx.chan.client.constant.Preferences2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 副图配置 ViewModel
 *
 * 线程安全:所有状态更新使用 [MutableStateFlow.update] 原子操作,确保可见性和原子性。
 *
 * @param persist 是否将配置变更持久化到 [Preferences2]，默认 `true`。
 *   传 `false` 时配置仅在内存中生效。
 */
@Stable
class SecondaryChartViewModel(
    private val persist: Boolean = true,
) : ViewModel() {

    /**
     * Starts from a default SecondaryChartConfig(); handleIntent and setConfig are its only
     * writers.
     */
    private val _configState = MutableStateFlow(SecondaryChartConfig())
    /**
     * Observers read this view; handleIntent also reads its value back after updating to choose
     * what gets saved.
     */
    val configState: StateFlow<SecondaryChartConfig> = _configState.asStateFlow()

    /**
     * 处理副图配置变更意图
     */
    fun handleIntent(intent: SecondaryChartIntent) {
        when (intent) {
            is SecondaryChartIntent.ChangeConfig -> {
                // Replaces the entire config and discards every current flag instead of merging
                // them.
                _configState.update { intent.config }
            }
            // 处理单个属性变更
            is SecondaryChartIntent.ChangeGridBackgroundVisible ->
                _configState.update { it.copy(gridBackgroundVisible = intent.visible) }
            is SecondaryChartIntent.ChangeScaleVisible ->
                _configState.update { it.copy(scaleVisible = intent.visible) }
            is SecondaryChartIntent.ChangeVolVisible ->
                _configState.update { it.copy(volVisible = intent.visible) }
            is SecondaryChartIntent.ChangeMacdVisible ->
                _configState.update { it.copy(macdVisible = intent.visible) }
            is SecondaryChartIntent.ChangeKdjVisible ->
                _configState.update { it.copy(kdjVisible = intent.visible) }
            is SecondaryChartIntent.ChangeRsiVisible ->
                _configState.update { it.copy(rsiVisible = intent.visible) }
            // Toggles are matched as objects and compute the new flag from the current state
            // inside update, so two toggles in a row restore the original value.
            SecondaryChartIntent.ToggleGrid ->
                _configState.update { it.copy(gridBackgroundVisible = !it.gridBackgroundVisible) }
            SecondaryChartIntent.ToggleScale ->
                _configState.update { it.copy(scaleVisible = !it.scaleVisible) }
            SecondaryChartIntent.ToggleVol ->
                _configState.update { it.copy(volVisible = !it.volVisible) }
            SecondaryChartIntent.ToggleMacd ->
                _configState.update { it.copy(macdVisible = !it.macdVisible) }
            SecondaryChartIntent.ToggleKdj ->
                _configState.update { it.copy(kdjVisible = !it.kdjVisible) }
            SecondaryChartIntent.ToggleRsi ->
                _configState.update { it.copy(rsiVisible = !it.rsiVisible) }
            // Time visibility can only be flipped; no Change intent sets it directly.
            SecondaryChartIntent.ToggleTime ->
                _configState.update { it.copy(timeVisible = !it.timeVisible) }
        }

        // 需要持久化时保存到 Preferences2
        if (persist) {
            // Runs after every intent, even one that sets a flag to its existing value, and saves
            // the whole config.
            Preferences2.instance.setSecondaryChartConfig(configState.value)
            // Runs after the local save, and the sync request follows; with persist false none of
            // these three calls happen.
            GlobalViewModel.instance.markSectionDirty(UserConfigSection.SECONDARY_CHART)
            GlobalViewModel.instance.syncChartSettings()
        }
    }

    /**
     * 直接设置配置
     */
    fun setConfig(config: SecondaryChartConfig) {
        // Unlike handleIntent, this never touches Preferences2 or GlobalViewModel.
        _configState.update { config }
    }
}
