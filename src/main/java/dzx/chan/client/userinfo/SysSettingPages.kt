package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.GlobalViewModel
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartIntent
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.ChartDisplayState
import chan.client.chart.SettingsContent
import chan.client.chart.SettingsDialogContent
import chan.client.chart.SettingsItemContent
import dzx.chan.client.api.data.UserConfigSection
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.PrimaryChartIndicatorType
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import dzx.chan.client.chart.enum.UpCandleStyle
import dzx.chan.client.chart.setting.ChanCalculationEngineCards
import dzx.chan.client.constant.Preferences2
import dzx.chan.client.enum.SystemTheme
import org.koin.compose.koinInject
import org.koin.core.qualifier.named

/** 外观: the theme, the market colours and the up-candle style, saved in Preferences2 and shown at once. */
@Composable
internal fun AppearanceSettingsPage() = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    SettingChoices("主题", SystemTheme.entries, ChartDisplayState.theme.value, { mapOf(SystemTheme.Unknown to "跟随系统", SystemTheme.Light to "浅色", SystemTheme.Dark to "深色").getValue(it) }) {
        Preferences2.setTheme(it)
        ChartDisplayState.theme.value = it
    }
    SettingChoices("涨跌颜色", MarketColorMode.entries, ChartDisplayState.marketColorMode.value, { if (it == MarketColorMode.RED_UP) "红涨绿跌" else "绿涨红跌" }) {
        Preferences2.setMarketColorMode(it)
        ChartDisplayState.marketColorMode.value = it
        saveAppearance()
    }
    SettingChoices("阳线样式", UpCandleStyle.entries, ChartDisplayState.upCandleStyle.value, UpCandleStyle::desc) {
        Preferences2.setUpCandleStyle(it)
        ChartDisplayState.upCandleStyle.value = it
        saveAppearance()
    }
}

/** Colours and candle style belong to the account's saved config (UserConfigSection.APPEARANCE). */
private fun saveAppearance() {
    GlobalViewModel.markSectionDirty(UserConfigSection.APPEARANCE)
    GlobalViewModel.syncChartSettings()
}

@Composable
private fun <T> SettingChoices(title: String, entries: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        MobileCompatibleText(title, Modifier.width(96.dp))
        entries.forEach { entry ->
            Row(Modifier.selectable(entry == selected, onClick = { onSelect(entry) }).padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = entry == selected, onClick = { onSelect(entry) })
                MobileCompatibleText(label(entry))
            }
        }
    }

/** The saved chart configs in chart view models that save what is changed (as the chart's own settings do). */
@Composable
private fun savedChartViewModels(): Pair<PrimaryChartViewModel, SecondaryChartViewModel> {
    val primary = koinInject<PrimaryChartViewModel>(named("primaryChartViewModel"))
    val secondary = koinInject<SecondaryChartViewModel>(named("secondaryChartViewModel"))
    remember(primary, secondary) {
        primary.applyConfig(Preferences2.getPrimaryChartConfigOrDefault())
        secondary.setConfig(Preferences2.getSecondaryChartConfigOrDefault())
    }
    return primary to secondary
}

/** 引擎: the Chan calculation engine of the primary chart. */
@Composable
internal fun EngineSettingsPage() {
    val primary = savedChartViewModels().first
    val config by primary.config.collectAsState()
    ChanCalculationEngineCards(
        selected = config.calculationEngine,
        automatic = config.autoSelectCalculationEngine,
        onAutomaticChange = { primary.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(config.copy(autoSelectCalculationEngine = it))) },
        onChange = { primary.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(config.copy(calculationEngine = it, autoSelectCalculationEngine = false))) },
    )
}

/** 主图 (tab 0) or 副图 (tab 1): the chart settings' indicator list, and an indicator's own settings from its gear. */
@Composable
internal fun ChartSettingsPage(tab: Int, onDismiss: () -> Unit) {
    val (primary, secondary) = savedChartViewModels()
    val primaryConfig by primary.config.collectAsState()
    val secondaryConfig by secondary.configState.collectAsState()
    val indicator = remember(tab) { mutableStateOf("") }
    val indicatorTab = remember(tab) { mutableIntStateOf(tab) }
    val changePrimary = { config: PrimaryChartConfig -> primary.onIntent(PrimaryChartConfigIntent.PrimaryConfigChange(config)) }
    if (indicator.value.isEmpty()) {
        SettingsDialogContent(
            primaryChartConfig = primaryConfig, primaryChartViewModel = primary,
            secondaryChartConfig = secondaryConfig, secondaryChartViewModel = secondary,
            onDismiss = onDismiss,
            onSettingClickPrimaryChartIndicator = { indicator.value = it.name },
            onSettingClickSecondaryChartIndicator = { indicator.value = it.name },
            onChangePrimaryChartConfig = changePrimary,
            onChangeSecondaryChartConfig = { secondary.handleIntent(SecondaryChartIntent.ChangeConfig(it)) },
            fixedSelectedTabIndex = tab,
            closeable = false,
            vipFeatureEnabled = GlobalViewModel.isMember,
            onVipFeatureBlocked = GlobalViewModel::openMemberBenefits,
        )
    } else {
        val title = if (tab == 1) SecondaryChartIndicatorType.of(indicator.value)?.desc else PrimaryChartIndicatorType.of(indicator.value)?.desc
        SettingsItemContent(title = title ?: indicator.value, onReturn = { indicator.value = "" }, onDismiss = onDismiss, closeable = false) {
            SettingsContent(secondaryConfig, primaryConfig, secondary, primary, { config, _, _ -> changePrimary(config) }, indicator, indicatorTab, this)
        }
    }
}
