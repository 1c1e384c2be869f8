package app.chan.client.monitor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import chan.client.alert.AlertPreferences
import trading.chan.client.chart.coordinate.PrimaryChartCoordinate
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import dzx.chan.client.chart.support.ChartSupport
import kotlin.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

// Column body of the monitor window: the overlay with its chart page as box content.
@Composable
private fun renderMonitorWindowContent(
    hasChart: Boolean,
    plan: MonitorPlan?,
    subscriptionRequired: Boolean,
    onSubscribe: () -> Unit,
    chartStateFlow: MutableStateFlow<Boolean>,
    onClose: () -> Unit,
    header: @Composable ColumnScope.() -> Unit,
    subscribed: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    status: MutableState<String>,
    summary: MutableLongState,
    state: State<Boolean>,
    chartFeature: () -> Unit,
    chartSelected: Boolean,
    primaryConfig: State<PrimaryChartConfig>,
    secondaryConfig: State<SecondaryChartConfig>,
    activePlan: State<MonitorPlan?>,
    counter: ChanCounter,
    activeText: State<String>,
    coroutineScope: CoroutineScope,
    coordinates: Channel<PrimaryChartCoordinate>,
    onMessage: (String) -> Unit,
    alertPreferences: Lazy<AlertPreferences>,
    chartSupport: ChartSupport,
    logs: MutableState<List<MonitorLog>>,
    selectedLog: MutableState<MonitorLog?>,
    windowKey: String,
    logFilter: MutableState<MonitorLogFilter>,
    logPage: MutableState<MonitorLogPage>,
    primaryChart: PrimaryChartViewModel,
    secondaryChart: SecondaryChartViewModel,
    repository: MonitorRepository,
    code: String,
    readOnly: Boolean,
    detail: MutableState<String>,
    query: MutableState<String>,
    filterName: MutableState<String>,
    running: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    sortKey: MutableState<String>,
    exportPath: MutableState<String>,
    importPath: MutableState<String>,
    autoRefresh: MutableState<Boolean>,
    pageIndex: MutableIntState,
    duration: MutableLongState,
    loading: MutableState<Boolean>,
    onStatus: (String) -> Unit,
    selectedPlan: MutableState<MonitorPlan?>,
    message: MutableState<String>,
    contentModifier: ColumnScope,
): Unit  {
    // Modifier.weight exists only inside a ColumnScope or RowScope, so the received scope is
    // brought in here; weight 1f gives the overlay the height left over after its siblings.
    val modifier = with(contentModifier) { Modifier.weight(1f) }.fillMaxWidth()
    // Enabled only with a chart, and then only when not busy or when no plan is set.
    val buttonEnabled = hasChart && (!getBusy(subscribed) || plan == null)
    // True if any one holds: busy, loaded, or a status that is not blank; a status of only spaces
    // counts as blank.
    val textFieldValue = getBusy(subscribed) || getLoaded(loaded) || !getStatus(status).isBlank()
    // This is a flag, not text: it is true whenever a plan is set.
    val remainingText = plan != null
    val symbol = getTimestamp(summary)
    val paused = getPaused(state)
    // Arguments are passed by position, and several neighbouring ones are Booleans, so swapping
    // buttonEnabled, textFieldValue or remainingText would compile and quietly bind the wrong
    // flag.
    MonitorContentOverlay(
        buttonEnabled,
        subscriptionRequired,
        onSubscribe,
        textFieldValue,
        remainingText,
        symbol,
        paused,
        { updateFlow(chartStateFlow, it) },
        { resetMonitorState(subscribed, status) },
        { selectLogsTab(status) },
        { enableFullscreen(loaded) },
        { runAndSelectSettings(chartFeature, status) },
        onClose,
        modifier,
        header,
    ) {
        // The chart page gets the same state holders as the overlay callbacks, so changes from
        // either side show up in both.
        MonitorChartLoadingPage(
            plan, subscriptionRequired, hasChart, chartSelected, primaryConfig, secondaryConfig, activePlan,
            counter, activeText, coroutineScope, coordinates, onMessage, alertPreferences, chartSupport, state,
            logs, selectedLog, windowKey, logFilter, logPage, primaryChart, secondaryChart, repository, code,
            readOnly, status, detail, query, filterName, summary, running, visible, dirty, sortKey, exportPath,
            importPath, autoRefresh, pageIndex, duration, loading, subscribed, onStatus, chartStateFlow,
            selectedPlan, message,
        )
    }
}
