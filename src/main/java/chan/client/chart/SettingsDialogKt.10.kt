package chan.client.chart

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel
import dzx.chan.client.constant.ColorConstant
import app.chan.client.theme.AppPopupStyle

@Composable
private fun SettingsDialogBody(
    fullScreen: Boolean,
    tabState: MutableIntState,
    title: String,
    onSave: (PrimaryChartConfig, SecondaryChartConfig) -> Unit,
    primaryConfig: PrimaryChartConfig,
    primaryConfigViewModel: PrimaryChartViewModel,
    secondaryConfig: SecondaryChartConfig,
    secondaryConfigViewModel: SecondaryChartViewModel,
    onClose: () -> Unit,
    onVipRequired: () -> Unit,
    isVipActivated: Boolean,
    logger: Logger,
    selectedIndexState: MutableIntState,
    timestampState: MutableLongState,
    textState: MutableState<String>,
    onSettingsChanged: (Any?, Any?, Any?) -> Unit,
    description: String,
) {
    // Full screen or the third tab uses the popup style.
    val isExpand = fullScreen || readIntState(tabState) == 2

    // isExpand decides the popup look: popup container color, tonal elevation and border.
    // Otherwise the surface uses the nav background with no elevation or border. fullScreen takes
    // priority for the shape.
    Surface(
        modifier = Modifier
            .padding(top = if (fullScreen) 0.dp else 2.dp)
            .fillMaxSize(),
        shape = if (fullScreen) {
            AppPopupStyle.getFullScreenShape()
        } else if (!isExpand){
             // Only the start corners are rounded, so the end edge sits flush.
             RoundedCornerShape(
                topStart = 8.dp,
                topEnd = 0.dp,
                bottomEnd = 0.dp,
                bottomStart = 8.dp
            )
        } else {
            // Reached only when not full screen and the third tab is active.
            AppPopupStyle.getBottomStartShape()
        },
        color = if (!isExpand){
            ColorConstant.navBackgroundColor
        } else {
            AppPopupStyle.getContainerColor()
        },
        tonalElevation = if (!isExpand){
            0.dp
        } else {
            AppPopupStyle.getSmallSpacing()
        },
        shadowElevation = 0.dp,
        border = if (!isExpand){
           null
        } else {
            AppPopupStyle.getBorder()
        },
    ) {
        SettingsDialogSurfaceContent(
            title,
            onSave,
            primaryConfig,
            primaryConfigViewModel,
            secondaryConfig,
            secondaryConfigViewModel,
            onClose,
            onVipRequired,
            isVipActivated,
            logger,
            tabState,
            selectedIndexState,
            timestampState,
            textState,
            onSettingsChanged,
            description,
        )
    }
}

@Composable
private fun ColumnScope.SettingsDialogTabContent(
    selectedTab: Int,
    primaryConfig: PrimaryChartConfig,
    primaryConfigViewModel: PrimaryChartViewModel,
    onSave: (PrimaryChartConfig) -> Unit,
    isVipActivated: Boolean,
    onShowPrimaryIndicatorSettings: () -> Unit,
    onPrimaryIndicatorSettingsSelected: (PrimaryChartIndicatorType) -> Unit,
    onClose: () -> Unit,
    secondaryConfig: SecondaryChartConfig,
    secondaryConfigViewModel: SecondaryChartViewModel,
    onSecondarySave: (SecondaryChartConfig) -> Unit,
    onSecondaryIndicatorSettingsSelected: (SecondaryChartIndicatorType) -> Unit,
) {
    // 按 Tab 索引选择要渲染的二级表单。
    when (selectedTab) {
        // Only indices 0 and 1 render a form. Any other index, such as 2, renders nothing here.
        0 -> {
            PrimaryChartConfigForm(
                defaultConfig = primaryConfig,
                viewModel = primaryConfigViewModel,
                onSave = onSave,
                isVipActivated = isVipActivated,
                onShowIndicatorParameterSettings = onShowPrimaryIndicatorSettings,
                onIndicatorParameterSettingsSelected = onPrimaryIndicatorSettingsSelected,
                onClose = onClose,
            )
        }

        1 -> {
            SecondaryChartConfigForm(
                defaultConfig = secondaryConfig,
                viewModel = secondaryConfigViewModel,
                onSave = onSecondarySave,
                onIndicatorParameterSettingsSelected = onSecondaryIndicatorSettingsSelected,
                onClose = onClose,
            )
        }
    }
}

private fun selectSecondTab(
    onTabSelected: (Int) -> Unit,
    tabState: MutableIntState
) {
    // The tab state is written before the callback, so the callback already sees index 1 when it
    // reads tabState.
    writeTabState(tabState, 1)
    onTabSelected(1)
}

private fun selectFirstTab(
    onTabSelected: (Int) -> Unit,
    tabState: MutableIntState
) {
    // Same ordering as selectSecondTab: tabState holds 0 before onTabSelected runs.
    writeTabState(tabState, 0)
    onTabSelected(0)
}

private fun emitInvertedFlag(
    onToggled: (Boolean) -> Unit,
    currentFlag: Boolean
) {
    // Always emits the negation of currentFlag; with false it emits true.
    onToggled(!currentFlag)
}

private fun emitToggledFlag(
    onToggled: (Boolean) -> Unit,
    currentFlag: Boolean
) {
    // Behaves exactly like emitInvertedFlag.
    onToggled(!currentFlag)
}

private fun closeSecondaryPanel(indicatorParameterSettingsVisible: MutableState<Boolean>) {
    writeEnabledState(indicatorParameterSettingsVisible, false)
}

private fun resetSecondaryConfig(
    onConfigChanged: (SecondaryChartConfig) -> Unit,
    indicatorParameterSettingsVisible: MutableState<Boolean>
) {
    // The panel closes first, then the whole secondary config goes back to defaults.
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
    // The intent flips the indicator's current visibility inside the view model rather than
    // setting an explicit value.
    viewModel.handleIntent(SecondaryChartIntent.toggleIndicatorVisible(indicatorType))
}

private fun closePrimaryPanel(indicatorParameterSettingsVisible: MutableState<Boolean>) {
    writeVisibleState(indicatorParameterSettingsVisible, false)
}

private fun applyTradePointVisibility(
    currentConfig: PrimaryChartConfig,
    onConfigChanged: (PrimaryChartConfig) -> Unit,
    visible: Boolean,
    indicatorParameterSettingsVisible: MutableState<Boolean>
) {
    // The parameter panel is hidden before the config is replaced, so it never shows against the
    // rebuilt config.
    writeVisibleState(indicatorParameterSettingsVisible, false)
    // Defaults everywhere except the calculation engine and the k-line record settings.
    val baseConfig = PrimaryChartConfig(
        calculationEngine = currentConfig.calculationEngine,
        klineRecordSettings = currentConfig.klineRecordSettings,
    )
    // Every other primary setting is reset, so showing trade points also discards earlier changes.
    // false hides all trade points rather than restoring the previous ones.
    onConfigChanged(if (visible) baseConfig.withAllTradePointsVisible() else baseConfig.withoutTradePointVisible())
}

private fun openPrimaryPanel(indicatorParameterSettingsVisible: MutableState<Boolean>) {
    writeVisibleState(indicatorParameterSettingsVisible, true)
}

private fun selectPrimaryIndicatorType(
    onIndicatorSelectionRequested: (PrimaryChartIndicatorType) -> Unit,
    indicatorType: PrimaryChartIndicatorType
) {
    onIndicatorSelectionRequested(indicatorType)
}

private fun togglePrimaryIndicator(
    indicatorType: PrimaryChartIndicatorType,
    isVipActivated: Boolean,
    onVipRequired: () -> Unit,
    viewModel: PrimaryChartViewModel,
    visible: Boolean
) {
    // VIP-gated indicators toggle only when VIP is activated; otherwise onVipRequired runs and no
    // intent is sent. Indicators that need no VIP always toggle.
    if (!indicatorType.requiresVipFeature() || isVipActivated) {
        viewModel.onIntent(
            PrimaryChartConfigIntent.toggleIndicatorVisible(indicatorType)
        )
    } else {
        onVipRequired()
    }
}

@Composable
private fun SettingsTabs(
    onTabSelected: (Int) -> Unit,
    tabState: MutableIntState
) {
    // selected is read from tabState on each recomposition, so the highlight follows writes from
    // anywhere, not just clicks. Both tabs share the same selected and unselected colors.
    Tab(
        selected = readTabState(tabState) == 0,
        onClick = { selectFirstTab(onTabSelected, tabState) },
        modifier = Modifier.padding(0.dp),
        text = SettingsDialogComposables.getMainChartLabel(),
        icon = null,
        selectedContentColor = Color(0xFFDC5521),
        unselectedContentColor = Color.Gray,
        interactionSource = null,
    )
    Tab(
        selected = readTabState(tabState) == 1,
        onClick = { selectSecondTab(onTabSelected, tabState) },
        modifier = Modifier.padding(0.dp),
        text = SettingsDialogComposables.getSubChartLabel(),
        icon = null,
        selectedContentColor = Color(0xFFDC5521),
        unselectedContentColor = Color.Gray,
        interactionSource = null,
    )
}

/**
 * No-op handlers for slots that need a callback but should do nothing.
 */
private fun ignoreClick() = Unit

private fun ignoreAction() = Unit

private fun ignoreIntAction(tabIndex: Int) = Unit

/**
 * Returns whatever isSecondaryIndicatorType reports for the given string.
 */
fun lookupIndex(tab:String) = isSecondaryIndicatorType(tab)

/**
 * These setters only forward to the matching write helper and add no checks of their own.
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
