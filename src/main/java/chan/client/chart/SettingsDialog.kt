package chan.client.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import dzx.chan.client.window.AdaptiveWindowLocals
import app.chan.client.util.LogHolder
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType

/**
 * 副图指标类型名对应的主指标页签索引：能识别为 [SecondaryChartIndicatorType] 时为 1，否则为 0。
 */
private fun lookupIndex(typeName: String): Int {
    return if (SecondaryChartIndicatorType.of(typeName) != null) 1 else 0
}

/**
 * 图表设置弹窗。
 *
 * `mobileTopInset`：传给外层面板的顶部安全区。
 * [presetTarget] 与 [onApplyPreset] 均非空且 [presetOpenRequest] 非 0 时，打开后切到预设页签。
 * [onApplyPreset]：预设「应用」时回调，参数为主图配置与副图配置。
 */
@Composable
fun SettingsDialog(
    showDialog: Boolean,
    primaryChartConfig: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    secondaryChartConfig: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
    initialIndicatorTypeName: String? = null,
    vipFeatureEnabled: Boolean = true,
    onVipFeatureBlocked: () -> Unit = {},
    onDismiss: () -> Unit,
    onPrimaryChartConfigChange: (PrimaryChartConfig, Any?, Any?) -> Unit,
    mobileTopInset: Dp? = null,
    presetTarget: String? = null,
    presetApplyNote: String? = null,
    onApplyPreset: ((PrimaryChartConfig, SecondaryChartConfig) -> Unit)? = null,
    presetOpenRequest: Long = 0L,
    presetSaveOnOpen: Boolean = false,
) {
    val logger = LogHolder.log.withTag("SettingsDialog")

    // 当前页签索引；2=预设
    val selectedTab = remember { mutableIntStateOf(0) }
    // 空字符串=未选中指标；否则为指标类型名
    val selectedIndicator = remember { mutableStateOf("") }
    val pendingClosePresetSave = remember { mutableLongStateOf(0L) }
    val selectedMainIndicatorTab = remember { mutableIntStateOf(0) }
    // 布局模式由窗口 CompositionLocal 提供
    val useSideLeftDrawer = AdaptiveWindowLocals.LocalShortHeight.current

    // 每次打开时按预设请求或初始指标决定起始页签
    LaunchedEffect(showDialog, initialIndicatorTypeName, presetOpenRequest, presetSaveOnOpen) {
        // Nothing is reset on close, so the selections persist while hidden. A new
        // presetOpenRequest value re-runs this effect even while the dialog stays open.
        if (showDialog) {
            // Stores the request id only when a save-on-open is asked for; 0 means no pending
            // save. Whenever the dialog opens, this is overwritten, so a stale request never
            // carries over.
            pendingClosePresetSave.longValue = if (presetSaveOnOpen) presetOpenRequest else 0L
            // All three must hold for the preset tab. A nonzero request without a target or
            // callback falls through to the indicator or default tab.
            if (presetOpenRequest != 0L && presetTarget != null && onApplyPreset != null) {
                // Clears any indicator left from an earlier open.
                selectedIndicator.value = ""
                selectedTab.intValue = 2
                selectedMainIndicatorTab.intValue = 0
            } else if (!initialIndicatorTypeName.isNullOrBlank()) {
                selectedIndicator.value = initialIndicatorTypeName
                selectedTab.intValue = 1
                // Gives 1 when the name is a known secondary indicator type, else 0.
                selectedMainIndicatorTab.intValue = lookupIndex(initialIndicatorTypeName)
            } else {
                // A blank or null initial name lands here, on tab 0 with nothing selected.
                selectedIndicator.value = ""
                selectedTab.intValue = 0
                selectedMainIndicatorTab.intValue = 0
            }
        }
    }
    ChartSettingsPanel(
        show = showDialog,
        useSideLeftDrawer = useSideLeftDrawer,
        onDismiss = onDismiss,
        mobileTopInset = mobileTopInset,
    ) {
        // The body receives the state holders themselves, so it can switch tabs and selections.
        SettingsDialogBody(
            useSideLeftDrawer = useSideLeftDrawer,
            selectedTab = selectedTab,
            presetTarget = presetTarget,
            onApplyPreset = onApplyPreset,
            primaryChartConfig = primaryChartConfig,
            primaryChartViewModel = primaryChartViewModel,
            secondaryChartConfig = secondaryChartConfig,
            secondaryChartViewModel = secondaryChartViewModel,
            onDismiss = onDismiss,
            onVipFeatureBlocked = onVipFeatureBlocked,
            vipFeatureEnabled = vipFeatureEnabled,
            logger = logger,
            selectedMainIndicatorTab = selectedMainIndicatorTab,
            pendingClosePresetSave = pendingClosePresetSave,
            selectedIndicator = selectedIndicator,
            onPrimaryChartConfigChange = onPrimaryChartConfigChange,
            presetApplyNote = presetApplyNote,
        )
    }
}
