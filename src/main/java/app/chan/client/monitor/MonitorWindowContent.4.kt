package app.chan.client.monitor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private fun clearSettingsTab(status2: MutableState<String>) {
  // Clears the tab only when settings is the one showing, so another open tab is left alone.
  if (getStatus(status2) == "settings") {
    setStatus2(status2, "")
  }
}

private fun applyPrimaryChartConfig(
  viewModel: PrimaryChartViewModel,
  primaryChartConfig: PrimaryChartConfig,
  state: Any,
  scope: Any,
) {
  viewModel.onIntent(PrimaryChartConfigIntent.ApplyConfig(primaryChartConfig))
}

private fun applyChartConfigs(
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  primaryChartConfig: PrimaryChartConfig,
  secondaryChartConfig: SecondaryChartConfig,
) {
  primaryViewModel.applyConfig(primaryChartConfig)
  secondaryViewModel.applyConfig(secondaryChartConfig)
}

private fun clearLogsTab(status2: MutableState<String>) {
  // Clears the tab only when logs is the one showing, so another open tab is left alone.
  if (getStatus(status2) == "logs") {
    setStatus2(status2, "")
  }
}

private fun applyLogFilterState(
  filter: MutableState<MonitorLogFilter>,
  logs2: MutableState<List<MonitorLog>>,
  selectedLog2: MutableState<MonitorLog?>,
  page2: MutableState<MonitorLogPage?>,
  page3: MutableIntState,
  monitorLogFilter: MonitorLogFilter,
) {
  // The new filter is stored before the view is reset, so the cleared list, selection and page all
  // follow the filter that is now current.
  setFilter(filter, monitorLogFilter)
  resetView(logs2, selectedLog2, page2, page3)
}

private fun refreshLogs(
  scope: CoroutineScope,
  repository: MonitorRepository,
  symbol: String,
  runtime: MonitorLocalRuntime,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
) {
  // Returns right away; the reload runs in the caller's scope, and that scope is also passed on
  // for any later work.
  scope.launch {
    reloadLogs(repository, symbol, scope, runtime, page3, journalKey, logs, message, journal, lastLoadedAt)
  }
}

private fun searchLogs(
  scope: CoroutineScope,
  repository: MonitorRepository,
  symbol: String,
  runtime: MonitorLocalRuntime,
  filter: MutableState<MonitorLogFilter>,
  logs2: MutableState<List<MonitorLog>>,
  selectedLog2: MutableState<MonitorLog?>,
  page2: MutableState<MonitorLogPage?>,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
  monitorLogFilter: MonitorLogFilter,
) {
  // Returns right away; the filtered load runs in the caller's scope.
  scope.launch {
    loadFilteredLogs(
      repository, symbol, monitorLogFilter, scope, runtime, filter, logs2, selectedLog2, page2, page3,
      journalKey, logs, message, journal, lastLoadedAt,
    )
  }
}

private fun ClearSelectedLogLambda(
  scope: CoroutineScope,
  repository: MonitorRepository,
  symbol: String,
  runtime: MonitorLocalRuntime,
  filter: MutableState<MonitorLogFilter>,
  logs2: MutableState<List<MonitorLog>>,
  selectedLog2: MutableState<MonitorLog?>,
  page2: MutableState<MonitorLogPage?>,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
  log: MonitorLog,
) {
  // Returns right away; the log is cleared in the caller's scope.
  scope.launch {
    clearLog(
      repository, symbol, runtime, log, scope, filter, logs2, selectedLog2, page2, page3,
      journalKey, logs, message, journal, lastLoadedAt,
    )
  }
}

private fun locateLog(
  plan: MonitorPlan?,
  scope: CoroutineScope,
  selectedLog2: MutableState<MonitorLog?>,
  repository: MonitorRepository,
  runtime: MonitorLocalRuntime,
  page3: MutableIntState,
  journalKey: String,
  logs: MutableState<List<MonitorLog>>,
  message: MutableState<String>,
  journal: State<MonitorLocalJournal>,
  lastLoadedAt: MutableLongState,
  log: MonitorLog,
) {
  // A log can only be shown while its stock and period are still part of the plan.
  val found = plan?.cells?.any { cell ->
    cell.security?.code == log.securityCode && cell.period.code == log.period
  }
  // The null case counts as not found: with no plan, or no matching cell, the message branch runs
  // instead of selecting the log.
  if (found == true) {
    setSelectedLog2(selectedLog2, log)
    // Only an unread log triggers a write, so reopening a log that is already read starts no
    // coroutine.
    if (!log.read) {
      scope.launch {
        markLogRead(repository, runtime, log, scope, page3, journalKey, logs, message, journal, lastLoadedAt)
      }
    }
  } else {
    setSymbol2(
      message,
      "\u5f53\u524d\u76ef\u76d8\u5df2\u79fb\u9664\u6b64\u80a1\u7968\u6216\u5468\u671f\uff0c\u65e0\u6cd5\u5b9a\u4f4d",
    )
  }
}

private fun loadNextPage(
  page2: MutableState<MonitorLogPage>,
  nextTime: MutableState<String>,
  nextId: MutableState<String>,
  loadingMore: MutableState<Boolean>,
) {
  // Both cursor parts are taken from the same page. The loading flag is set last, so both cursors
  // are already in place when it turns true.
  setExportPath(nextTime, getPage(page2).nextTime)
  setImportPath(nextId, getPage(page2).nextId)
  setLoading2(loadingMore, true)
}

private fun applyPlanChanges(
  scope: CoroutineScope,
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  runtime: MutableState<Boolean>,
  repository: MonitorRepository,
  syncNow: MutableStateFlow<Boolean>,
  symbol: String,
  startLogScroll: State<MonitorPlan>,
  onApply: (MonitorPlan) -> Unit,
  message2: MutableState<Boolean>,
  activeSymbol: MutableState<String>,
  activeProcess: MutableState<Boolean>,
  plan: MonitorPlan,
) {
  scope.launch {
    applyPlan(
      primaryViewModel, secondaryViewModel, plan, runtime, repository, syncNow, symbol,
      startLogScroll, onApply, message2, activeSymbol, activeProcess,
    )
  }
}

@Composable
private fun MonitorPlanContent(
  plan: MonitorPlan,
  onApply: (MonitorPlan) -> Unit,
  scope: CoroutineScope,
  repository: MonitorRepository,
  syncNow: MutableStateFlow<Boolean>,
  startLogScroll: State<MonitorPlan>,
  message2: Boolean,
  runtime: MutableState<Boolean>,
  activeSymbol: MutableState<String>,
  activeProcess: MutableState<Boolean>,
  primaryViewModel: PrimaryChartViewModel,
  secondaryViewModel: SecondaryChartViewModel,
  symbol: String,
  message: MutableState<Boolean>,
) {
  val running = getRunning(runtime)
  val title = getTitle(activeSymbol)
  val value = remember {
    {
      // Reads the running flag at click time rather than the value captured for this composition.
      // While the runtime is running, closing leaves the busy flag as it is.
      if (!getRunning(runtime)) {
        setBusy(activeProcess, false)
      }
    }
  }
  // Keyed only on these five values. A new scope, repository, sync flow, plan state or apply
  // callback rebuilds the handler; any other argument keeps whatever the first composition
  // captured.
  val activeSymbol2 = remember(scope, repository, syncNow, startLogScroll, onApply) {
    { it: MonitorPlan ->
      applyPlanChanges(
        scope = scope,
        primaryViewModel = primaryViewModel,
        secondaryViewModel = secondaryViewModel,
        runtime = runtime,
        repository = repository,
        syncNow = syncNow,
        symbol = symbol,
        startLogScroll = startLogScroll,
        onApply = onApply,
        message2 = message,
        activeSymbol = activeSymbol,
        activeProcess = activeProcess,
        plan = it,
      )
    }
  }
  MonitorEditor(
    plan = plan,
    onClose = value,
    runtimeRunning = running,
    activeSymbol = title,
    actionName = "\u8fd4\u56de\u76ef\u76d8",
    onPlanChange = activeSymbol2,
    layoutSaved = message2,
  )
}

private fun clearSelectedFilter(filterName: MutableState<String?>) {
  setFilterName(filterName, null)
}

@Composable
private fun TitleRowWithClose(name: String, filterName: MutableState<String?>) {
  Row(
    Modifier.padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight takes all spare width, so the close button always sits at the row's end.
    Text(name, Modifier.weight(1f))
    // Remembered without keys, so it keeps the state object from the first composition.
    val onClose = remember { { clearSelectedFilter(filterName) } }
    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null) }
  }
}
