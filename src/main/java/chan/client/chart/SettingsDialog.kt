/*
 * Builds the chart settings dialog, a panel whose surface switches between three views held in one
 * tab value: 0 for the primary and secondary indicator lists, 1 for one indicator's settings form,
 * and any other value for the configuration presets. SettingsDialog owns the remembered state: the
 * view, the indicator name, the list the indicator came from, and a pending preset save value. It
 * resets that state in an effect each time the dialog is shown, and SettingsDialogBody reads the
 * state to pick the view and writes clicks back into it. Edits flow one way: each form callback
 * sends an intent to the primary or secondary view model, and many primary chart edits then report
 * the new config with its old and new values through onPrimaryChartConfigChange. Secondary chart
 * edits reach only their view model.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextOverflow
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.cmn.cmp.ScrollEdgeNavigationColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.chan.client.theme.marketColorMode
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.userinfo.ConfirmDialog
import dzx.chan.client.userinfo.VSpacer
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import co.touchlab.kermit.Logger
import dzx.chan.client.chart.enum.ChartAxisLabelPosition
import app.chan.client.chart.indicator.PenConfig
import app.chan.client.chart.model.MAConfig
import app.chan.client.chart.indicator.PenPivotConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SegmentConfig
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import app.chan.client.chart.indicator.CrosshairConfig
import app.chan.client.chart.indicator.LastPriceLineConfig
import app.chan.client.chart.indicator.SegmentDivergenceConfig
import app.chan.client.chart.indicator.SegmentPivotConfig
import app.chan.client.chart.indicator.TrendConfig
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import dzx.chan.client.chart.indicator.kdj.KDJIndicatorConfig
import dzx.chan.client.chart.indicator.macd.MACDIndicatorConfig
import app.chan.client.chart.indicator.rsi.RSIIndicatorConfig
import dzx.chan.client.chart.indicator.vol.VolumeIndicatorConfig
import dzx.chan.client.chart.setting.BOLLConfigCmp
import dzx.chan.client.chart.setting.PenPivotConfigCmp
import dzx.chan.client.chart.setting.CrosshairConfigCmp
import dzx.chan.client.chart.setting.FibonacciConfigCmp
import dzx.chan.client.chart.setting.IntervalSelectionConfigCmp
import dzx.chan.client.chart.setting.KDJConfigCmp
import dzx.chan.client.chart.setting.LastPriceLineConfigCmp
import dzx.chan.client.chart.setting.MACDConfig
import dzx.chan.client.chart.setting.RSIConfigCmp
import dzx.chan.client.chart.setting.ScaleConfigCmp
import dzx.chan.client.chart.setting.SegmentConfigCmp
import dzx.chan.client.chart.setting.SegmentDivergenceConfigCmp
import dzx.chan.client.chart.setting.SegmentPivotConfigCmp
import dzx.chan.client.chart.setting.TradePointConfig
import dzx.chan.client.chart.setting.VolumeIndicatorConfigCmp
import dzx.chan.client.chart.setting.PenConfigCmp
import dzx.chan.client.chart.setting.EMAConfigCmp
import dzx.chan.client.chart.setting.MAConfigCmp
import dzx.chan.client.chart.setting.TrendConfigCmp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import dzx.chan.client.constant.ColorConstant
import app.chan.client.theme.AppPopupStyle

/**
 * 副图指标类型名对应的主指标页签索引：能识别为 [SecondaryChartIndicatorType] 时为 1，否则为 0。
 */
private fun lookupIndex(typeName: String): Int {
    // The result becomes the list index stored in selectedMainIndicatorTab. A name that the
    // secondary enum recognises opens its settings as a secondary indicator. Every other name,
    // including one neither enum knows, is treated as a primary one.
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
    // The tagged logger is handed down to the selection helpers, which log each indicator choice
    // at debug level.
    val logger = LogHolder.log.withTag("SettingsDialog")

    // 当前页签索引；2=预设
    val selectedTab = remember { mutableIntStateOf(0) }
    // 空字符串=未选中指标；否则为指标类型名
    val selectedIndicator = remember { mutableStateOf("") }
    // Holds the preset request number that the preset panel reads as both its refresh key and its
    // save request; 0 means nothing is pending. It is set when the dialog opens and cleared to 0
    // when presets are opened from a list footer.
    val pendingClosePresetSave = remember { mutableLongStateOf(0L) }
    // Records which list the current indicator belongs to: 0 for primary, 1 for secondary. It
    // outlives the settings view, so returning from tab 1 reopens the list the indicator was
    // picked from. It also chooses the enum used for the title and whether SCALE edits the primary
    // or the secondary scale.
    val selectedMainIndicatorTab = remember { mutableIntStateOf(0) }
    // 布局模式由窗口 CompositionLocal 提供
    val useSideLeftDrawer = AdaptiveWindowLocals.LocalShortHeight.current

    // 每次打开时按预设请求或初始指标决定起始页签
    LaunchedEffect(showDialog, initialIndicatorTypeName, presetOpenRequest, presetSaveOnOpen) {
        // Nothing is reset when the dialog hides, so the last view and selection stay in state
        // until the dialog is next shown. The effect re-runs only when one of its four keys
        // changes.
        if (showDialog) {
            // The request number is kept only for a save-on-open request. For example,
            // presetOpenRequest 7 with presetSaveOnOpen true stores 7, while false stores 0, so
            // only a save request hands a non-zero value to the preset panel.
            pendingClosePresetSave.longValue = if (presetSaveOnOpen) presetOpenRequest else 0L
            // The preset view is checked first and needs a non-zero request plus both a target and
            // an apply callback, because tab 2 draws its panel only when both exist. A request
            // without them falls through to the initial indicator or to the lists.
            if (presetOpenRequest != 0L && presetTarget != null && onApplyPreset != null) {
                selectedIndicator.value = ""
                selectedTab.intValue = 2
                selectedMainIndicatorTab.intValue = 0
            } else if (!initialIndicatorTypeName.isNullOrBlank()) {
                // A non-blank initial name opens its settings view directly. The name is not
                // validated here, so one that no branch of SettingsContent matches shows that
                // function's unknown-type text.
                selectedIndicator.value = initialIndicatorTypeName
                selectedTab.intValue = 1
                selectedMainIndicatorTab.intValue = lookupIndex(initialIndicatorTypeName)
            } else {
                selectedIndicator.value = ""
                selectedTab.intValue = 0
                selectedMainIndicatorTab.intValue = 0
            }
        }
    }
    // The panel's mobile flag and the body's full-screen styling come from the same short-height
    // window flag, so they always switch together.
    ChartSettingsPanel(
        showDialog = showDialog,
        mobile = useSideLeftDrawer,
        onDismiss = onDismiss,
        mobileTopInset = mobileTopInset,
    ) {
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

// Body of the settings dialog: the tab row, the close button and the scrollable
// content of the selected tab. A fixed tab index hides the tab row.
@Composable
fun SettingsDialogContent(
    primaryChartConfig: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    secondaryChartConfig: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
    onDismiss: () -> Unit,
    onSettingClickPrimaryChartIndicator: (PrimaryChartIndicatorType) -> Unit,
    onSettingClickSecondaryChartIndicator: (SecondaryChartIndicatorType) -> Unit,
    onChangePrimaryChartConfig: (PrimaryChartConfig) -> Unit,
    onChangeSecondaryChartConfig: (SecondaryChartConfig) -> Unit,
    fixedSelectedTabIndex: Int? = null,
    initialSelectedTabIndex: Int = fixedSelectedTabIndex ?: 0,
    onSelectedTabIndexChange: (Int) -> Unit = {},
    closeable: Boolean = true,
    vipFeatureEnabled: Boolean = true,
    onVipFeatureBlocked: () -> Unit = {},
    onOpenPresets: (() -> Unit)? = null
) {
    // The state is keyed on both tab inputs, so a new initial index from the caller replaces it
    // rather than being ignored. In SettingsDialogBody the initial index is the shared
    // selectedMainIndicatorTab, which each tab click also updates, so the local and shared values
    // stay equal.
    val selectedTabIndexState = remember(initialSelectedTabIndex, fixedSelectedTabIndex) {
        mutableIntStateOf(initialSelectedTabIndex)
    }
    // A fixed index wins over the local state. Because the tab row is hidden whenever an index is
    // fixed, the local state then has no visible effect.
    val selectedTabIndex = fixedSelectedTabIndex ?: readTabState(selectedTabIndexState)
    val mainChartContentScrollState = rememberScrollState()
    val wholeChartContentScrollState = rememberScrollState()
    // Each list has its own scroll state, so switching between the primary list (index 0) and the
    // secondary list keeps both scroll positions. Any index other than 0 uses the second state.
    val activeScrollState =
        if (selectedTabIndex == 0) mainChartContentScrollState else wholeChartContentScrollState

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .width(240.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The tab row appears only when no tab is fixed. The 240dp row (room for both headline
                // labels) still keeps its width, so the close button stays at the far end.
                if (fixedSelectedTabIndex == null) {
                    SecondaryTabRow(
                        selectedTabIndex = readTabState(selectedTabIndexState),
                        modifier = Modifier
                            .padding(8.dp)
                            .background(Color.Transparent),
                        containerColor = Color.Transparent
                    ) {
                        SettingsTabs(
                            onTabSelected = onSelectedTabIndexChange,
                            tabState = selectedTabIndexState
                        )
                    }
                }
            }
            if (closeable) {
                IconButton(
                    onClick = onDismiss,
                    content = SettingsDialogComposables.closeIcon
                ) // Enable: 使用 bar 中的按钮关闭
            }
        }

        // The edge-navigation column scrolls with the state chosen above. Its accessibility
        // descriptions name whichever list is currently shown.
        ScrollEdgeNavigationColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            scrollState = activeScrollState,
            contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 4.dp),
            topContentDescription = if (selectedTabIndex == 0) "滚动到主图配置顶部" else "滚动到副图配置顶部",
            bottomContentDescription = if (selectedTabIndex == 0) "滚动到主图配置底部" else "滚动到副图配置底部"
        ) {
            SettingsDialogTabContent(
                selectedTabIndex = selectedTabIndex,
                mainChartConfig = primaryChartConfig,
                primaryChartViewModel = primaryChartViewModel,
                onSettingClickPrimaryChartIndicator = onSettingClickPrimaryChartIndicator,
                vipFeatureEnabled = vipFeatureEnabled,
                onVipFeatureBlocked = onVipFeatureBlocked,
                onChangeMainChartConfig = onChangePrimaryChartConfig,
                onOpenPresetsRequest = onOpenPresets,
                wholeChartConfig = secondaryChartConfig,
                secondaryChartViewModel = secondaryChartViewModel,
                onSettingClickSecondaryChartIndicator = onSettingClickSecondaryChartIndicator,
                onChangeSecondaryChartConfig = onChangeSecondaryChartConfig
            )
        }
    }
}

/**
 * Frames the single-indicator and preset views with a back button that calls onReturn, a one-line
 * ellipsised title and an optional close button, above a body that fills the remaining height.
 * With scrollContent the body scrolls with edge navigation and padding. Without it the body is a
 * plain column, which the preset view uses so its panel can take the rest of the height by weight.
 */
@Composable
fun SettingsItemContent(
    title: String,

    onReturn: () -> Unit,
    onDismiss: () -> Unit,
    closeable: Boolean = true,
    scrollContent: Boolean = true,

    content: @Composable ColumnScope.() -> Unit,
) = Column(Modifier.fillMaxSize()) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) { 
            IconButton(onClick = onReturn, content = SettingsDialogComposables.backIcon)
            MobileCompatibleText(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // When closeable is false, back is the only header action and dismissing is left to the
        // surrounding panel.
        if (closeable) IconButton(onClick = onDismiss, content = SettingsDialogComposables.closeIcon)
    }
    val scrollSpaceModifier = Modifier.weight(1f).fillMaxWidth()
    if (scrollContent) {
        ScrollEdgeNavigationColumn(
            modifier = scrollSpaceModifier,
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            topContentDescription = "滚动到${title}配置顶部",
            bottomContentDescription = "滚动到${title}配置底部",
            content = content,
        )
    } else Column(scrollSpaceModifier, content = content)
}

/**
 * Restore default never changes any config itself. It only runs onRestore, and in both lists that
 * opens a confirmation dialog that decides what the reset does.
 */
@Composable
private fun ChartConfigFooter(onRestore: () -> Unit, onOpenPresets: (() -> Unit)?) {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = onRestore,
            modifier = Modifier.padding(vertical = 4.dp),
            content = { Text("Restore default") }
        )
        // The presets button is only shown when a handler is supplied
        if (onOpenPresets != null) {
            TextButton(
                onClick = onOpenPresets,
                content = { Text("Snapshot config") }
            )
        }
    }
}

/**
 * Lists every primary chart indicator as a row with a checkbox, a colour tile and, for types that
 * allow it, a settings button, followed by a divider and a footer. Checkbox changes go straight to
 * the view model as toggle intents and do not call onChange; onChange is reached only through the
 * confirmed reset.
 */
@Composable
fun PrimaryChartConfigForm(
    config: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    onSettingClick: (PrimaryChartIndicatorType) -> Unit,
    vipFeatureEnabled: Boolean = true,
    onVipFeatureBlocked: (() -> Unit)? = {},
    onChange: (PrimaryChartConfig) -> Unit,
    onOpenPresets: (() -> Unit)? = null,
) {
    val marketColorMode = MaterialTheme.marketColorMode
    var showResetConfirm by remember { mutableStateOf(false) }
    // The negative spacing pulls neighbouring rows 10dp into each other, keeping the long list
    // compact.
    Column(verticalArrangement = Arrangement.spacedBy((-10).dp)) {
        PrimaryChartIndicatorType.entries.forEach { indicatorType ->
            val isSelected = config.getVisible(indicatorType) && (!indicatorType.requiresVipFeature() || vipFeatureEnabled)
            val type = indicatorType
            // Colours are recomputed only when the config or the market colour mode changes,
            // because both are inputs to getColors.
            val indicatorColors by remember(config, marketColorMode) {
                mutableStateOf(config.getColors(type, marketColorMode))
            }
            // The intent sent flips the indicator's visibility in the view model rather than
            // setting it to the checked value. Without VIP, a VIP-only type calls only
            // onVipFeatureBlocked and nothing is sent.
            val onCheckedChange = { checked: Boolean ->
                togglePrimaryIndicator(
                    indicatorType = type,
                    isVipActivated = vipFeatureEnabled,
                    onVipRequired = { onVipFeatureBlocked?.invoke() },
                    viewModel = primaryChartViewModel,
                    visible = checked,
                )
            }
            // Only types marked configVisible get the settings button. It reports the type to
            // onSettingClick, which in the dialog stores the name and switches to the settings
            // view.
            if (type.configVisible) {
                ChartConfigFormItem(
                    title = type.desc,
                    checked = isSelected,
                    colors = indicatorColors,
                    onCheckedChange = onCheckedChange,
                    onSettingClick = { selectPrimaryIndicatorType(onSettingClick, type) },
                )
            } else {
                ChartConfigFormItem(
                    title = type.desc,
                    checked = isSelected,
                    colors = indicatorColors,
                    onCheckedChange = onCheckedChange,
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 4.dp),
        )
        VSpacer(16.dp)
        ChartConfigFooter(
            onRestore = { showResetConfirm = true },
            onOpenPresets = onOpenPresets,
        )
    }

    // The confirmed reset rebuilds the whole primary config from defaults through
    // applyTradePointVisibility, passing vipFeatureEnabled as the trade point visibility. With VIP
    // every trade point is shown after the reset; without it none is.
    if (showResetConfirm) {
        ConfirmDialog(
            title = "恢复默认值",
            message = "您确定要恢复主图中所有指标的默认值吗？",
            confirmText = "恢复",
            onConfirm = {
                applyTradePointVisibility(config, onChange, vipFeatureEnabled)
                showResetConfirm = false
            },
            onDismiss = { showResetConfirm = false }
        )
    }
}

// Lists every secondary chart indicator with its visibility and colours, and offers
// a confirmed reset of all of them to their defaults.
@Composable
fun SecondaryChartConfigForm(
    config: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
    onSettingClick: (SecondaryChartIndicatorType) -> Unit,
    onChange: (SecondaryChartConfig) -> Unit,
    onOpenPresets: (() -> Unit)? = null,
) {
    var showResetConfirm by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy((-10).dp)) {
        for (type in SecondaryChartIndicatorType.entries) {
            // Visibility and colours are taken again each time a new config instance arrives, so
            // the rows follow view model updates.
            val visible by remember(config) { mutableStateOf(config.getVisible(type)) }
            val colors by remember(config) { mutableStateOf(config.getColors(type)) }
            // As in the primary list, the row asks the view model to toggle the type's visibility,
            // and the checked value does not choose the new state. Secondary indicators have no
            // VIP check.
            val onToggle = remember {
                { checked: Boolean ->
                    toggleSecondaryIndicator(secondaryChartViewModel, type, checked)
                }
            }
            if (type.configVisible) {
                ChartConfigFormItem(
                    title = type.desc,
                    checked = visible,
                    colors = colors,
                    onCheckedChange = onToggle,
                    onSettingClick = remember { { onSettingClick(type) } }
                )
            } else {
                ChartConfigFormItem(
                    title = type.desc,
                    checked = visible,
                    colors = colors,
                    onCheckedChange = onToggle,
                )
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        VSpacer(16.dp)
        ChartConfigFooter(onRestore = remember { { showResetConfirm = true } }, onOpenPresets = onOpenPresets)
    }

    if (showResetConfirm) {
        ConfirmDialog(
            title = "恢复默认值",
            message = "您确定要恢复副图中所有指标的默认值吗？",
            confirmText = "恢复",
            onConfirm = remember(onChange) {
                {
                    // The reset replaces the secondary config wholesale with its defaults, scale
                    // visibility included. It goes through onChange, which SettingsDialogBody
                    // forwards only to the secondary view model.
                    onChange(SecondaryChartConfig())
                    showResetConfirm = false
                }
            },
            onDismiss = remember { { showResetConfirm = false } }
        )
    }
}

// A settings row with a checkbox, colour swatches, a clickable title and an
// optional settings button.
@Composable
fun ChartConfigFormItem(
    title: String, checked: Boolean, colors: List<Color>, onCheckedChange: (Boolean) -> Unit,
    onSettingClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
            // The colour tile and the title both call onCheckedChange with the negation of
            // checked, so the checkbox, the tile and the title all act the same way.
            Column(
                modifier = Modifier.padding(
                    end = 8.dp
                ).width(40.dp).height(20.dp)
                    .border(1.dp, Color.DarkGray)
                    .clickable {
                        onCheckedChange(!checked)
                    }
            ) {
                // An empty colour list leaves the bordered tile blank.
                if(colors.isNotEmpty()){
                    // The colours share the 20dp tile height equally.
                    val perColorHeight = 20 / colors.size
                    for (color in colors){
                        Box(modifier = Modifier.fillMaxWidth().height(perColorHeight.dp).background(color))
                    }
                }
            }
            MobileCompatibleText(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = if(checked) Color.Unspecified else Color.Gray,
                modifier = Modifier.clickable {
                    onCheckedChange(!checked)
                }
            )
        }
        if (onSettingClick != null) {
            IconButton(onClick = onSettingClick) {
                Icon(imageVector = Icons.Default.Settings, contentDescription = null)
            }
        }
    }
}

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
    // The list footer's snapshot button uses this. The save value is set to 0 before switching to
    // tab 2, so the preset panel gets 0 rather than a request left over from opening the dialog.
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
    // Without VIP, a VIP-only indicator leaves the view and selection untouched and only calls
    // onRequireVip. Otherwise the name is stored before the view switches. Index 0 marks the
    // primary list, which sets the title lookup and brings the user back to the primary list on
    // return.
    if (!chartIndicator.requiresVipFeature() || hasVip) {
        writeStringState(name, chartIndicator.name)
        writeIndexState(selectedIndicatorIndex, 0)
        log.d { "PrimaryChartIndicator: $chartIndicator" }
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
    // Index 1 records the secondary list, so tab 1 looks up the title in
    // SecondaryChartIndicatorType and edits SCALE in secondary mode. No VIP check applies to
    // secondary indicators.
    writeStringState(name, chartIndicator.name)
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
    // Only the secondary view model is told. Unlike the primary path, no outer callback learns
    // about the change.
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
    onConfigChanged: (PrimaryChartConfig, SecondaryChartConfig) -> Unit,
    onPenConfigChanged: (PrimaryChartConfig, PenConfig, PenConfig) -> Unit,
    content: ChartConfigPresetContent
) {
    // primaryFor receives the view model's value at apply time rather than the config the dialog
    // was composed with. onConfigChanged always gets the full result. The pen callback fires only
    // when the pen type differs: current type A and preset type B passes both pens, while equal
    // types skip it even if other pen fields changed.
    val current = viewModel.config.value
    val nextPrimary = content.primaryFor(current)
    onConfigChanged(nextPrimary, content.secondary)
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
    // Both view models' current values are snapshotted when the preset panel asks for content, so
    // a saved preset includes edits already made in this dialog.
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
    onConfigChanged: (PrimaryChartConfig, SecondaryChartConfig) -> Unit,
    onPenConfigChanged: (PrimaryChartConfig, PenConfig, PenConfig) -> Unit
) {
    // The weight lets the panel fill the remaining height of the preset view's plain column, which
    // is why this is a ColumnScope extension. Both keys read the pending save value during
    // composition, so any new value recomposes the panel with both changed together.
    ChartConfigPresetPanel(
        title = title,
        modifier = Modifier.weight(1f),
        subtitle = subtitle,
        refreshKey = readLongState(refreshKeyState),
        // Set by 保存当前配置, so the panel opens with its name box.
        saveRequest = readLongState(refreshKeyState),
        contentProvider = { buildPresetContent(primaryViewModel, secondaryViewModel) },
        onApply = { content ->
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
    // The next config is built from the passed config, so the old position reported is the one the
    // dialog was composed with.
    val next = current.copy(axisLabelPosition = position)
    dispatchPrimaryConfig(viewModel, next)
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
    // In secondary mode only the secondary view model changes and the outer callback is not
    // called. In primary mode the new primary config is dispatched and reported with the old and
    // new flag.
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
    // Acts as the scale page's restore action. In secondary mode the secondary scale returns to
    // its default and the primary scale flag is kept; in primary mode the primary flag is reset.
    // In both modes the axis label position returns to the primary default, and the whole old and
    // new primary configs are reported.
    val defaultConfig = PrimaryChartConfig()
    if (currentSecondaryTab) {
        val default = SecondaryChartConfig()
        secondaryViewModel.handleIntent(SecondaryChartIntent.ChangeScaleVisible(default.scaleVisible))
    }
    val nextPrimaryConfig = currentConfig.copy(
        scaleVisible = if (currentSecondaryTab) currentConfig.scaleVisible else defaultConfig.scaleVisible,
        axisLabelPosition = defaultConfig.axisLabelPosition
    )
    dispatchPrimaryConfig(viewModel, nextPrimaryConfig)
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
    // The intent carries only the pen. The callback gets the current config with the new pen, a
    // copy of the old pen, and the new pen, in the argument order onPrimaryChartConfigChange
    // receives.
    viewModel.onIntent(PrimaryChartConfigIntent.PenConfigChange(pen))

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
    // This follows the same pattern as setPen: intent first, then the updated config with a copy
    // of the old pen pivot settings and the new ones.
    viewModel.onIntent(PrimaryChartConfigIntent.PenPivotConfigChange(penPivot))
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
    // Segment settings follow the same order: the intent is sent first, then the config with the
    // new segment and a copy of the old one is reported.
    viewModel.onIntent(PrimaryChartConfigIntent.SegmentConfigChange(segment))
    onConfigChanged(currentConfig.copy(segment = segment), currentConfig.segment.copy(), segment)
}

// Helpers that apply primary and secondary chart configuration changes:
// each one sends an intent to its view model; most primary chart ones then
// pass the updated config with the old and new values on to the supplied callback.
private fun setSegmentDivergence(
    primaryChartViewModel: PrimaryChartViewModel,
    value: Boolean,
    primaryChartConfig: PrimaryChartConfig,
    onConfigChange: (PrimaryChartConfig, SegmentDivergenceConfig, SegmentDivergenceConfig) -> Unit,
    defaultSegmentDivergenceConfig: SegmentDivergenceConfig,
    finalConfig: SegmentDivergenceConfig
) {
    // value true selects the top divergence, and the reported config replaces segmentTopDivergence
    // or segmentBottomDivergence to match. The second reported value is whatever the caller passes
    // as the default, which SettingsContent fills with the divergence config shown at composition.
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.SegmentDivergenceChange(value, finalConfig)
    )
    onConfigChange(
        if (value) primaryChartConfig.copy(
            segmentTopDivergence = finalConfig
        ) else primaryChartConfig.copy(
            segmentBottomDivergence = finalConfig
        ),
        defaultSegmentDivergenceConfig,
        finalConfig
    )
}

private fun setTrend(
    primaryChartViewModel: PrimaryChartViewModel,
    onConfigChange: (PrimaryChartConfig, TrendConfig, TrendConfig) -> Unit,
    primaryChartConfig: PrimaryChartConfig,
    finalConfig: TrendConfig
) {
    // The old trend reported is the one held by the config passed in, which SettingsContent takes
    // from the dialog's composition.
    primaryChartViewModel.onIntent(PrimaryChartConfigIntent.TrendConfigChange(finalConfig))
    onConfigChange(
        primaryChartConfig.copy(trend = finalConfig),
        primaryChartConfig.trend,
        finalConfig
    )
}

private fun setSegmentPivot(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onConfigChange: (PrimaryChartConfig, SegmentPivotConfig, SegmentPivotConfig) -> Unit,
    finalSegmentPivotConfig: SegmentPivotConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.SegmentPivotConfigChange(finalSegmentPivotConfig)
    )
    // The old pivot settings are copied before reporting, so the callback holds its own instance
    // of the previous value.
    val oldSegmentPivotConfig = primaryChartConfig.segmentPivot.copy()
    onConfigChange(
        primaryChartConfig.copy(segmentPivot = finalSegmentPivotConfig),
        oldSegmentPivotConfig,
        finalSegmentPivotConfig
    )
}

private fun setLastPriceLine(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, LastPriceLineConfig, LastPriceLineConfig) -> Unit,
    finalLastPriceLineConfig: LastPriceLineConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.LastPriceLineConfigChange(finalLastPriceLineConfig)
    )
    // The last-price line uses the same order: the intent goes first, then the config with the new
    // line settings and a copy of the old ones is reported.
    val oldLastPriceLineConfig = primaryChartConfig.lastPriceLine.copy()
    onDataChange(
        primaryChartConfig.copy(lastPriceLine = finalLastPriceLineConfig),
        oldLastPriceLineConfig,
        finalLastPriceLineConfig
    )
}

private fun setCrosshair(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, CrosshairConfig, CrosshairConfig) -> Unit,
    finalCrosshairConfig: CrosshairConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.CrosshairConfigChange(finalCrosshairConfig)
    )
    val oldCrosshairConfig = primaryChartConfig.crosshair.copy()
    onDataChange(
        primaryChartConfig.copy(crosshair = finalCrosshairConfig),
        oldCrosshairConfig,
        finalCrosshairConfig
    )
}

/**
 * Sends the whole config as one change and reports nothing outward. The interval selection form in
 * SettingsContent uses this.
 */
private fun publishConfig(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.PrimaryConfigChange(primaryChartConfig)
    )
}

private fun setMaConfigList(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, List<MAConfig>, List<MAConfig>) -> Unit,
    finalMaConfigList: List<MAConfig>
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.MaConfigListChange(finalMaConfigList)
    )
    // The old list is passed as the same reference the config held, not a copy.
    val oldMaConfigList = primaryChartConfig.maConfigList
    onDataChange(
        primaryChartConfig.copy(maConfigList = finalMaConfigList),
        oldMaConfigList,
        finalMaConfigList
    )
}

private fun setMaVisible(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    maVisible: Boolean
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.MaVisibleChange(maVisible)
    )
    // Turning MA on also clears emaVisible in the reported config, and turning it off keeps
    // emaVisible. For example, maVisible true with emaVisible true reports EMA as false. The
    // intent itself carries only the MA flag.
    val oldMaVisible = primaryChartConfig.maVisible
    onDataChange(
        primaryChartConfig.copy(
            maVisible = maVisible,
            emaVisible = if (maVisible) false else primaryChartConfig.emaVisible
        ),
        oldMaVisible,
        maVisible
    )
}

private fun setEmaConfigList(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, List<MAConfig>, List<MAConfig>) -> Unit,
    finaleMaConfigList: List<MAConfig>
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.EmaConfigListChange(finaleMaConfigList)
    )
    val oldEmaConfigList = primaryChartConfig.emaConfigList
    onDataChange(
        primaryChartConfig.copy(emaConfigList = finaleMaConfigList),
        oldEmaConfigList,
        finaleMaConfigList
    )
}

private fun setEmaVisible(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    emaVisible: Boolean
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.EmaVisibleChange(emaVisible)
    )
    // This mirrors setMaVisible: turning EMA on clears maVisible in the reported config. Across
    // both helpers, the config the callback receives never has both averages on.
    val oldEmaVisible = primaryChartConfig.emaVisible
    onDataChange(
        primaryChartConfig.copy(
            emaVisible = emaVisible,
            maVisible = if (emaVisible) false else primaryChartConfig.maVisible
        ),
        oldEmaVisible,
        emaVisible
    )
}

private fun setBollIndicatorConfig(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, BOLLIndicatorConfig, BOLLIndicatorConfig) -> Unit,
    finalBollConfig: BOLLIndicatorConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.BollConfigChange(finalBollConfig)
    )
    // BOLL and Fibonacci settings and visibility follow the same pattern: the intent first, then
    // the config with the one field replaced, plus the old and new values.
    val oldBollConfig = primaryChartConfig.bollIndicatorConfig
    onDataChange(
        primaryChartConfig.copy(bollIndicatorConfig = finalBollConfig),
        oldBollConfig,
        finalBollConfig
    )
}

private fun setBollVisible(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    bollVisible: Boolean
) {
    primaryChartViewModel.onIntent(PrimaryChartConfigIntent.BollVisibleChange(bollVisible))
    val oldBollVisible = primaryChartConfig.bollVisible
    onDataChange(
        primaryChartConfig.copy(bollVisible = bollVisible),
        oldBollVisible,
        bollVisible
    )
}

private fun setFibonacciIndicatorConfig(
    primaryChartViewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, FibonacciIndicatorConfig, FibonacciIndicatorConfig) -> Unit,
    finalFibConfig: FibonacciIndicatorConfig
) {
    primaryChartViewModel.onIntent(
        PrimaryChartConfigIntent.FibonacciConfigChange(finalFibConfig)
    )
    val oldFibConfig = primaryChartConfig.fibonacciIndicatorConfig
    onDataChange(
        primaryChartConfig.copy(fibonacciIndicatorConfig = finalFibConfig),
        oldFibConfig,
        finalFibConfig
    )
}

private fun setFibonacciVisible(
    viewModel: PrimaryChartViewModel,
    primaryChartConfig: PrimaryChartConfig,
    onDataChange: (PrimaryChartConfig, Boolean, Boolean) -> Unit,
    finalFibonacciVisible: Boolean
) {
    viewModel.onIntent(
        PrimaryChartConfigIntent.FibonacciVisibleChange(finalFibonacciVisible)
    )
    val oldFibVisible = primaryChartConfig.fibonacciVisible
    onDataChange(
        primaryChartConfig.copy(fibonacciVisible = finalFibonacciVisible),
        oldFibVisible,
        finalFibonacciVisible
    )
}

private fun setTradePointVisible(
    primaryChartConfig: PrimaryChartConfig,
    tradePointType: PrimaryChartIndicatorType,
    viewModel: PrimaryChartViewModel,
    onDataChange: (PrimaryChartConfig, Boolean?, Boolean) -> Unit,
    finalVisible: Boolean
) {
    // The old flag is read before copyTradePointVisible builds the next config. The whole new
    // config is then sent as a PrimaryConfigChange rather than as a single-field intent.
    val oldVisible = primaryChartConfig.getVisible(tradePointType)
    val finalConfig = primaryChartConfig.copyTradePointVisible(
        type = tradePointType,
        visible = finalVisible
    )
    viewModel.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(finalConfig))
    onDataChange(
        finalConfig,
        oldVisible,
        finalVisible
    )
}

private fun setDivergenceConfirmationScope(
    primaryChartConfig: PrimaryChartConfig,
    tradePointType: PrimaryChartIndicatorType,
    viewModel: PrimaryChartViewModel,
    onDataChange: (PrimaryChartConfig, DivergenceConfirmationScope, DivergenceConfirmationScope) -> Unit,
    finalScope: DivergenceConfirmationScope
) {
    // A type with no stored scope reports CURRENT_LEVEL as its old value, so the callback never
    // receives null here.
    val oldScope = primaryChartConfig.getDivergenceConfirmationScope(tradePointType)
        ?: DivergenceConfirmationScope.CURRENT_LEVEL
    val finalConfig = primaryChartConfig.copyDivergenceConfirmationScope(
        type = tradePointType,
        confirmationScope = finalScope
    )
    viewModel.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(finalConfig))
    onDataChange(finalConfig, oldScope, finalScope)
}

private fun restoreTradePoint(
    primaryChartConfig: PrimaryChartConfig,
    tradePointType: PrimaryChartIndicatorType,
    viewModel: PrimaryChartViewModel,
    onDataChange: (PrimaryChartConfig, PrimaryChartConfig, PrimaryChartConfig) -> Unit
) {
    // Whole configs are reported as the old and new values, rather than a single field.
    val finalConfig = primaryChartConfig.restoreTradePoint(tradePointType)
    viewModel.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(finalConfig))
    onDataChange(finalConfig, primaryChartConfig, finalConfig)
}

private fun setVolumeConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: VolumeIndicatorConfig
) {
    // Rebuilds the full secondary config from the one passed in, which is the config the dialog
    // was composed with, replacing only the volume settings and sending the result as one
    // ChangeConfig. Visibility uses its own intent in setVolVisible. The MACD, KDJ and RSI helpers
    // work the same way.
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                volumeIndicatorConfig = finalConfig
            )
        )
    )
}

private fun setVolVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeVolVisible(
            finalVisible
        )
    )
}

private fun setMacdConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: MACDIndicatorConfig
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                macdIndicatorConfig = finalConfig
            )
        )
    )
}

private fun setMacdVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeMacdVisible(
            finalVisible
        )
    )
}

private fun setKdjConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: KDJIndicatorConfig
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                kdjIndicatorConfig = finalConfig
            )
        )
    )
}

private fun setKdjVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeKdjVisible(
            finalVisible
        )
    )
}

private fun setRsiConfig(
    rememberInitConfig: SecondaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    finalConfig: RSIIndicatorConfig
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeConfig(
            rememberInitConfig.copy(
                rsiIndicatorConfig = finalConfig
            )
        )
    )
}

private fun setRsiVisible(
    secondaryViewModel: SecondaryChartViewModel,
    finalVisible: Boolean
) {
    secondaryViewModel.handleIntent(
        SecondaryChartIntent.ChangeRsiVisible(
            finalVisible
        )
    )
}

// Shows the settings content for the selected indicator.
@Composable
internal fun SettingsContent(
    secondaryConfig: SecondaryChartConfig,
    primaryConfig: PrimaryChartConfig,
    secondaryViewModel: SecondaryChartViewModel,
    primaryViewModel: PrimaryChartViewModel,
    onDispatch: (PrimaryChartConfig, Any?, Any?) -> Unit,
    state: MutableState<String>,
    indexState: MutableIntState,
    scope: ColumnScope
) {
    // The stored indicator name picks the form. The selection helpers take that name from the enum
    // constant, and each branch reads its values from the configs passed in and writes back
    // through the helpers above. Primary chart branches report through onDispatch; VOL, MACD, KDJ
    // and RSI reach only the secondary view model. INTERVAL_SELECTION publishes without reporting,
    // and any other name shows the unknown-type text.
    when (state.value) {
        "MA" -> MAConfigCmp(
            primaryConfig.maVisible,
            primaryConfig.maConfigList,
            onChange = {
                setMaConfigList(primaryViewModel, primaryConfig, onDispatch, it)
            },
            onChangeVisible = {
                setMaVisible(primaryViewModel, primaryConfig, onDispatch, it)
            }
        )
        "EMA" -> EMAConfigCmp(
            primaryConfig.emaVisible,
            primaryConfig.emaConfigList,
            onChange = {
                setEmaConfigList(primaryViewModel, primaryConfig, onDispatch, it)
            },
            onChangeVisible = {
                setEmaVisible(primaryViewModel, primaryConfig, onDispatch, it)
            }
        )

        "VOL" ->{
            VolumeIndicatorConfigCmp(
                secondaryConfig.volVisible, secondaryConfig.volumeIndicatorConfig,
                { setVolumeConfig(secondaryConfig,secondaryViewModel,it) },
                { setVolVisible(secondaryViewModel,it) }
            )
        }
        "MACD" -> {
            MACDConfig(
                secondaryConfig.macdVisible, secondaryConfig.macdIndicatorConfig,
                { setMacdConfig(secondaryConfig,secondaryViewModel,it) },
                { setMacdVisible(secondaryViewModel,it) }
            )
        }
        "KDJ" -> {
            KDJConfigCmp(
                secondaryConfig.kdjVisible, secondaryConfig.kdjIndicatorConfig,
                { setKdjConfig(secondaryConfig,secondaryViewModel,it) },
                { setKdjVisible(secondaryViewModel,it) }
            )
        }
        "RSI" -> {
            RSIConfigCmp(
                secondaryConfig.rsiVisible, secondaryConfig.rsiIndicatorConfig,
                { setRsiConfig(secondaryConfig,secondaryViewModel,it) },
                { setRsiVisible(secondaryViewModel,it) }
            )
        }
        "BOLL" -> {
            BOLLConfigCmp(
                primaryConfig.bollVisible, primaryConfig.bollIndicatorConfig,
                { setBollIndicatorConfig(primaryViewModel,primaryConfig,onDispatch,it) },
                { setBollVisible(primaryViewModel,primaryConfig,onDispatch,it) }
            )
        }
        "FIBONACCI" -> {
            FibonacciConfigCmp(
                primaryConfig.fibonacciVisible, primaryConfig.fibonacciIndicatorConfig,
                { setFibonacciIndicatorConfig(primaryViewModel,primaryConfig,onDispatch,it) },
                { setFibonacciVisible(primaryViewModel,primaryConfig,onDispatch,it) }
            )
        }
        "PEN" -> PenConfigCmp(
            primaryConfig.pen,
            onChange = {
                setPen(primaryViewModel,primaryConfig,onDispatch,it)
            }
        )
        "PEN_PIVOT" -> PenPivotConfigCmp(
            penPivotConfig = primaryConfig.penPivot,
            onChange = {
                setPenPivot(primaryViewModel,primaryConfig,onDispatch,it)
            }
        )
        "SEGMENT" -> {
            SegmentConfigCmp(
                segmentConfig = primaryConfig.segment,
                onChange = {
                    setSegment(primaryViewModel,primaryConfig,onDispatch,it)
                }
            )
        }
        "SEGMENT_PIVOT" -> SegmentPivotConfigCmp(
            config = primaryConfig.segmentPivot,
            onChange = {
                setSegmentPivot(primaryViewModel,primaryConfig,onDispatch,it)
            }
        )
        "SEGMENT_BOTTOM_DIVERGENCE","SEGMENT_TOP_DIVERGENCE" -> {
            // Both divergence names share one form. The name decides whether the top or the bottom
            // config is shown and edited.
            val isTopDivergenceTypeState = state.value == "SEGMENT_TOP_DIVERGENCE"
            val segmentDivergence = if (isTopDivergenceTypeState) {
                primaryConfig.segmentTopDivergence
            }else {
                primaryConfig.segmentBottomDivergence
            }
            SegmentDivergenceConfigCmp(
                config = segmentDivergence,
                onChange = {
                    setSegmentDivergence(primaryViewModel,isTopDivergenceTypeState,primaryConfig,onDispatch,segmentDivergence,it)
                }
            )
        }
        "BUY1_POINT","BUY2_POINT","BUY3_POINT", "SELL1_POINT", "SELL2_POINT", "SELL3_POINT" -> {
            // The fallback applies only if of() returns null for one of the six listed names; in
            // that case the first buy point is shown and edited.
            val primaryChartIndicatorType = PrimaryChartIndicatorType.of(state.value) ?: PrimaryChartIndicatorType.BUY1_POINT
            val visible = primaryConfig.getVisible(primaryChartIndicatorType)
            val divergenceConfirmationScope = primaryConfig.getDivergenceConfirmationScope(primaryChartIndicatorType)
            TradePointConfig(
                visible = visible,
                divergenceConfirmationScope = divergenceConfirmationScope,
                title = primaryChartIndicatorType.title,
                onVisibleChange = {
                    setTradePointVisible(primaryConfig,primaryChartIndicatorType,primaryViewModel,onDispatch,it)
                },
                onDivergenceConfirmationScopeChange = {
                    setDivergenceConfirmationScope(primaryConfig,primaryChartIndicatorType,primaryViewModel,onDispatch,it)
                },
                restoreDefaultConfig = {
                    restoreTradePoint(primaryConfig,primaryChartIndicatorType,primaryViewModel,onDispatch)
                }
            )
        }

        "SCALE" -> {
            // indexState records which list SCALE was picked from: 1 edits the secondary scale
            // flag and any other value edits the primary one. The axis label position always comes
            // from the primary config.
            val secondaryMode = indexState.value == 1

            val visible = if (secondaryMode) {
                secondaryConfig.scaleVisible
            } else {
                primaryConfig.scaleVisible
            }
            ScaleConfigCmp(
                visible = visible,
                axisLabelPosition = primaryConfig.axisLabelPosition,
                onVisibleChange = { value ->
                    setScaleVisible(value, secondaryMode, primaryViewModel, primaryConfig, onDispatch, secondaryViewModel)
                },
                onAxisLabelPositionChange = { value ->
                    setAxisLabelPosition(primaryConfig,primaryViewModel,onDispatch,value)
                },
                onRestore = {
                    toggleSecondaryScale(secondaryMode, primaryViewModel, primaryConfig, secondaryViewModel, onDispatch)
                }
            )
        }
        "LTP" -> {
            LastPriceLineConfigCmp(
                lastPriceLineConfig = primaryConfig.lastPriceLine,
                onChange = {
                    setLastPriceLine(primaryViewModel,primaryConfig,onDispatch,it)
                }
            )
        }

        "CH" -> {
            CrosshairConfigCmp(
                crosshairConfig = primaryConfig.crosshair,
                onChange = {
                    setCrosshair(primaryViewModel,primaryConfig,onDispatch,it)
                }
            )
        }

        "TREND" -> TrendConfigCmp(
            config = primaryConfig.trend,
            onChange = {
                setTrend(primaryViewModel,onDispatch,primaryConfig,it)
            }
        )

        "INTERVAL_SELECTION" -> IntervalSelectionConfigCmp(
            primaryConfig = primaryConfig,
            onIntervalSelectionChange = {
                publishConfig(primaryViewModel,it)
            }
        )

        else -> MobileCompatibleText("未知的类型：${state.value}")

    }
}

/**
 * Draws the surface and the view for the current tab value, and turns clicks into state writes.
 * List clicks store the indicator and switch to tab 1, back buttons return to tab 0, and a
 * footer's snapshot button switches to tab 2 only when both a preset target and an apply callback
 * exist.
 */
@Composable
private fun SettingsDialogBody(
    useSideLeftDrawer: Boolean,
    selectedTab: MutableIntState,
    presetTarget: String?,
    onApplyPreset: ((PrimaryChartConfig, SecondaryChartConfig) -> Unit)?,
    primaryChartConfig: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    secondaryChartConfig: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
    onDismiss: () -> Unit,
    onVipFeatureBlocked: () -> Unit,
    vipFeatureEnabled: Boolean,
    logger: Logger,
    selectedMainIndicatorTab: MutableIntState,
    pendingClosePresetSave: MutableLongState,
    selectedIndicator: MutableState<String>,
    onPrimaryChartConfigChange: (PrimaryChartConfig, Any?, Any?) -> Unit,
    presetApplyNote: String?,
) {
    val fullScreen = useSideLeftDrawer
    // Full screen or the third tab uses the popup style.
    val isExpand = fullScreen || readIntState(selectedTab) == 2

    // Three looks are possible. Full screen uses the popup top shape. Off full screen, the lists
    // and settings view use the navigation background, rounded on the left only, with no elevation
    // or border. The preset view off full screen uses the popup container with its bottom-start
    // shape, tonal elevation and border.
    Surface(
        modifier = Modifier
            .padding(top = if (fullScreen) 0.dp else 2.dp)
            .fillMaxSize(),
        shape = if (fullScreen) {
            AppPopupStyle.topShape
        } else if (!isExpand){
             RoundedCornerShape(
                topStart = 8.dp,
                topEnd = 0.dp,
                bottomEnd = 0.dp,
                bottomStart = 8.dp
            )
        } else {
            AppPopupStyle.bottomStartShape
        },
        color = if (!isExpand){
            ColorConstant.navBackgroundColor
        } else {
            AppPopupStyle.containerColor
        },
        tonalElevation = if (!isExpand){
            0.dp
        } else {
            AppPopupStyle.smallSpacing
        },
        shadowElevation = 0.dp,
        border = if (!isExpand){
           null
        } else {
            AppPopupStyle.border
        },
    ) {
        // 0: the main/sub indicator lists, 1: the selected indicator's settings, 2: presets.
        when (readIntState(selectedTab)) {
            // A primary config from the lists, which comes only from the confirmed reset, is
            // dispatched first. It is then reported with the new config first, the config the
            // dialog was composed with as the old value, and the new config again as the new
            // value. Secondary changes reach only their view model.
            0 -> SettingsDialogContent(
                primaryChartConfig = primaryChartConfig,
                primaryChartViewModel = primaryChartViewModel,
                secondaryChartConfig = secondaryChartConfig,
                secondaryChartViewModel = secondaryChartViewModel,
                onDismiss = onDismiss,
                onSettingClickPrimaryChartIndicator = {
                    onPrimaryIndicatorSelected(vipFeatureEnabled, onVipFeatureBlocked, logger, selectedIndicator, selectedMainIndicatorTab, selectedTab, it)
                },
                onSettingClickSecondaryChartIndicator = {
                    onSecondaryIndicatorSelected(logger, selectedIndicator, selectedMainIndicatorTab, selectedTab, it)
                },
                onChangePrimaryChartConfig = {
                    dispatchPrimaryConfig(primaryChartViewModel, it)
                    onPrimaryChartConfigChange(it, primaryChartConfig, it)
                },
                onChangeSecondaryChartConfig = { dispatchSecondaryConfig(secondaryChartViewModel, it) },
                initialSelectedTabIndex = readIndexState(selectedMainIndicatorTab),
                onSelectedTabIndexChange = { selectIndex(selectedMainIndicatorTab, it) },
                vipFeatureEnabled = vipFeatureEnabled,
                onVipFeatureBlocked = onVipFeatureBlocked,
                onOpenPresets = if (presetTarget != null && onApplyPreset != null) {
                    { resetSelection(pendingClosePresetSave, selectedTab) }
                } else null,
            )

            1 -> {
                val name = readStringState(selectedIndicator)
                // The list index picks the enum used for the title. A name that enum does not know
                // falls back to the raw name, so an unrecognised name still shows something.
                val title = if (readIndexState(selectedMainIndicatorTab) == 1) {
                    SecondaryChartIndicatorType.of(name)?.desc
                } else {
                    PrimaryChartIndicatorType.of(name)?.desc
                }
                // Back returns to the lists and keeps selectedMainIndicatorTab, so the list the
                // indicator came from is shown again.
                SettingsItemContent(title = title ?: name, onReturn = { resetTab(selectedTab) }, onDismiss = onDismiss) {
                    SettingsContent(
                        secondaryChartConfig, primaryChartConfig, secondaryChartViewModel, primaryChartViewModel,
                        onPrimaryChartConfigChange, selectedIndicator, selectedMainIndicatorTab, this
                    )
                }
            }

            else -> SettingsItemContent(
                title = "配置快照",
                onReturn = { resetTab(selectedTab) },
                onDismiss = onDismiss,
                scrollContent = false,
            ) {
                // The preset tab is opened only when both are given.
                if (presetTarget != null && onApplyPreset != null) {
                    // The preset panel gets the dialog's apply callback for the full result and
                    // onPrimaryChartConfigChange for pen type changes. The pending save value is
                    // its refresh key and save request.
                    SettingsDialogRow(
                        title = presetTarget,
                        subtitle = presetApplyNote.orEmpty(),
                        refreshKeyState = pendingClosePresetSave,
                        primaryViewModel = primaryChartViewModel,
                        secondaryViewModel = secondaryChartViewModel,
                        onConfigChanged = onApplyPreset,
                        onPenConfigChanged = onPrimaryChartConfigChange,
                    )
                }
            }
        }
    }
}

/**
 * Shows the primary list for index 0 and the secondary list for 1, so any other index leaves the
 * scroll area empty. Both lists share the same preset opener, which is null when presets are not
 * configured.
 */
@Composable
private fun ColumnScope.SettingsDialogTabContent(
    selectedTabIndex: Int,
    mainChartConfig: PrimaryChartConfig,
    primaryChartViewModel: PrimaryChartViewModel,
    onSettingClickPrimaryChartIndicator: (PrimaryChartIndicatorType) -> Unit,
    vipFeatureEnabled: Boolean,
    onVipFeatureBlocked: () -> Unit,
    onChangeMainChartConfig: (PrimaryChartConfig) -> Unit,
    onOpenPresetsRequest: (() -> Unit)?,
    wholeChartConfig: SecondaryChartConfig,
    secondaryChartViewModel: SecondaryChartViewModel,
    onSettingClickSecondaryChartIndicator: (SecondaryChartIndicatorType) -> Unit,
    onChangeSecondaryChartConfig: (SecondaryChartConfig) -> Unit,
) {
    // 按 Tab 索引选择要渲染的二级表单。
    when (selectedTabIndex) {
        0 -> PrimaryChartConfigForm(
            config = mainChartConfig,
            primaryChartViewModel = primaryChartViewModel,
            onSettingClick = onSettingClickPrimaryChartIndicator,
            vipFeatureEnabled = vipFeatureEnabled,
            onVipFeatureBlocked = onVipFeatureBlocked,
            onChange = onChangeMainChartConfig,
            onOpenPresets = onOpenPresetsRequest,
        )

        1 -> SecondaryChartConfigForm(
            config = wholeChartConfig,
            secondaryChartViewModel = secondaryChartViewModel,
            onSettingClick = onSettingClickSecondaryChartIndicator,
            onChange = onChangeSecondaryChartConfig,
            onOpenPresets = onOpenPresetsRequest,
        )
    }
}

private fun selectSecondTab(
    onTabSelected: (Int) -> Unit,
    tabState: MutableIntState
) {
    // The local tab state is written first, so the row shows the new selection. The caller is told
    // afterwards, and SettingsDialogBody stores the index as selectedMainIndicatorTab.
    writeTabState(tabState, 1)
    onTabSelected(1)
}

private fun selectFirstTab(
    onTabSelected: (Int) -> Unit,
    tabState: MutableIntState
) {
    // This mirrors selectSecondTab for the primary list, writing 0 before telling the caller.
    writeTabState(tabState, 0)
    onTabSelected(0)
}

private fun emitInvertedFlag(
    onToggled: (Boolean) -> Unit,
    currentFlag: Boolean
) {
    onToggled(!currentFlag)
}

private fun emitToggledFlag(
    onToggled: (Boolean) -> Unit,
    currentFlag: Boolean
) {
    onToggled(!currentFlag)
}

private fun closeSecondaryPanel(indicatorParameterSettingsVisible: MutableState<Boolean>) {
    writeEnabledState(indicatorParameterSettingsVisible, false)
}

private fun resetSecondaryConfig(
    onConfigChanged: (SecondaryChartConfig) -> Unit,
    indicatorParameterSettingsVisible: MutableState<Boolean>
) {
    writeEnabledState(indicatorParameterSettingsVisible, false)
    onConfigChanged(SecondaryChartConfig())
}

private fun selectSecondaryIndicatorType(
    onIndicatorSelectionRequested: (SecondaryChartIndicatorType) -> Unit,
    indicatorType: SecondaryChartIndicatorType
) {
    onIndicatorSelectionRequested(indicatorType)
}

private fun openSecondaryPanel(indicatorParameterSettingsVisible: MutableState<Boolean>) {
    writeEnabledState(indicatorParameterSettingsVisible, true)
}

private fun toggleSecondaryIndicator(
    viewModel: SecondaryChartViewModel,
    indicatorType: SecondaryChartIndicatorType,
    visible: Boolean
) {
    viewModel.handleIntent(SecondaryChartIntent.toggleIndicatorVisible(indicatorType))
}

private fun closePrimaryPanel(indicatorParameterSettingsVisible: MutableState<Boolean>) {
    writeFlagState(indicatorParameterSettingsVisible, false)
}

/**
 * The primary list's confirmed reset calls this with vipFeatureEnabled as visible. The result
 * reaches onConfigChanged in a single call.
 */
private fun applyTradePointVisibility(
    currentConfig: PrimaryChartConfig,
    onConfigChanged: (PrimaryChartConfig) -> Unit,
    visible: Boolean,
) {
    // Defaults everywhere except the calculation engine and the k-line record settings.
    val baseConfig = PrimaryChartConfig(
        calculationEngine = currentConfig.calculationEngine,
        klineRecordSettings = currentConfig.klineRecordSettings,
    )
    onConfigChanged(if (visible) baseConfig.withAllTradePointsVisible() else baseConfig.withoutTradePointVisible())
}

private fun openPrimaryPanel(indicatorParameterSettingsVisible: MutableState<Boolean>) {
    writeFlagState(indicatorParameterSettingsVisible, true)
}

private fun selectPrimaryIndicatorType(
    onIndicatorSelectionRequested: (PrimaryChartIndicatorType) -> Unit,
    indicatorType: PrimaryChartIndicatorType
) {
    onIndicatorSelectionRequested(indicatorType)
}

/**
 * Sends a toggle intent for the type unless the type needs VIP and VIP is off. In that case only
 * onVipRequired runs and the config stays as it is.
 */
private fun togglePrimaryIndicator(
    indicatorType: PrimaryChartIndicatorType,
    isVipActivated: Boolean,
    onVipRequired: () -> Unit,
    viewModel: PrimaryChartViewModel,
    visible: Boolean
) {
    if (!indicatorType.requiresVipFeature() || isVipActivated) {
        viewModel.onIntent(
            PrimaryChartConfigIntent.toggleIndicatorVisible(indicatorType)
        )
    } else {
        onVipRequired()
    }
}

/**
 * Two tabs over the shared tab state, 0 for the primary list and 1 for the secondary list. Both
 * use the same selected and unselected colours and no icon.
 */
@Composable
private fun SettingsTabs(
    onTabSelected: (Int) -> Unit,
    tabState: MutableIntState
) {
    Tab(
        selected = readTabState(tabState) == 0,
        onClick = { selectFirstTab(onTabSelected, tabState) },
        modifier = Modifier.padding(0.dp),
        text = SettingsDialogComposables.mainChartLabel,
        icon = null,
        selectedContentColor = Color(0xFFDC5521),
        unselectedContentColor = Color.Gray,
        interactionSource = null,
    )
    Tab(
        selected = readTabState(tabState) == 1,
        onClick = { selectSecondTab(onTabSelected, tabState) },
        modifier = Modifier.padding(0.dp),
        text = SettingsDialogComposables.subChartLabel,
        icon = null,
        selectedContentColor = Color(0xFFDC5521),
        unselectedContentColor = Color.Gray,
        interactionSource = null,
    )
}

private fun ignoreClick() = Unit

private fun ignoreAction() = Unit

private fun ignoreIntAction(tabIndex: Int) = Unit

/**
 * These public wrappers over the private writers let code outside this file set the same kinds of
 * dialog state.
 */
fun setTabIndex(contentTabState: MutableIntState, i: Int) {
    writeIndexState(contentTabState,i)
}

fun setStringValue(showDialogTabViewModel: MutableState<String>, s: String) {
    writeStringState(showDialogTabViewModel,s)
}

fun setIntValue(tabIndex: MutableIntState, i: Int) {
    writeIntState(tabIndex,i)
}

fun setLongValue(tab: MutableLongState, l: Long) {
    writeLongState(tab,l)
}
