/*
 * Builds the monitor window's Compose content and a few local helpers. MonitorWindowContent
 * remembers the window's state: the plan, title, alert rules, log query, filter, sort, selection
 * and paging, import and export paths, busy and pause flags, runtime, status and chart configs.
 * All of these except the plan are keyed on client, so a different client starts them fresh.
 * sampleLevel builds a synthetic oscillating series whose samples are two seconds apart.
 * releaseMonitorWindows clears performance diagnostics.
 */
package app.chan.client.monitor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModelStore
import app.chan.client.GlobalState
import app.chan.client.GlobalViewModel
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.model.StandardChartState
import chan.client.alert.AlertDeliveryState
import chan.client.alert.AlertDeliveryToolbar
import chan.client.alert.AlertPlayer
import chan.client.alert.AlertPreferences
import dzx.chan.client.chart.enum.SecondaryChartIndicatorType
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each remember(client) block runs again only when the client argument stops being equal to the
 * last one, so an equal client keeps all edits, paging and flags.
 */
@Composable
internal fun MonitorWindowContent(
    client: GlobalState,
    onClose: () -> Unit,
    onAlertPreferences: (AlertPreferences) -> Unit,
    onJournalChange: (MonitorLocalJournal) -> Unit,
) {
    // rememberUpdatedState always exposes the newest client without resetting anything, unlike the
    // remember(client) holders below.
    val clientState = rememberUpdatedState(client)
    // Not keyed on client, so the plan survives a client switch; it starts with an empty ticker
    // list.
    val planState = remember { mutableStateOf(MonitorPlan(tickers = emptyList())) }
    val titleState = remember(client) { mutableStateOf(client.alias) }
    val dirtyState = remember(client) { mutableStateOf(false) }
    // Alert rules are read from client.alertPreferences once per client; later changes on an equal
    // client are not picked up here.
    val preferencesState = remember(client) {
        mutableStateOf(MonitorAlertRule.fromPreferences(client.alertPreferences))
    }
    val queryState = remember(client) { mutableStateOf("") }
    val filterState = remember(client) { mutableStateOf("全部") }
    val sortState = remember(client) { mutableStateOf("时间") }
    val selectedLogState = remember(client) { mutableStateOf<MonitorLog?>(null) }
    // Starts as an empty first page whose counters are all zero.
    val pageState = remember(client) {
        mutableStateOf(MonitorLogPage(emptyList(), 0L, 0, 0))
    }
    val exportPathState = remember(client) { mutableStateOf<String?>(null) }
    val importPathState = remember(client) { mutableStateOf<String?>(null) }

    val busyState = remember(client) { mutableStateOf(false) }

    val runtimeState = remember(client) { mutableStateOf<MonitorLocalRuntime?>(null) }
    val statusState = remember(client) { mutableStateOf("就绪") }
    val lastRefreshState = remember(client) { mutableLongStateOf(0L) }
    // Primary and secondary chart configs both start on the five-minute period, and the secondary
    // one with good set to false.
    val primaryState = remember(client) {
        mutableStateOf(PrimaryChartConfig(period = DmaPeriod.fiveMin))
    }
    val secondaryState = remember(client) {
        mutableStateOf(SecondaryChartConfig(good = false, period = DmaPeriod.fiveMin))
    }
    val pausedState = remember(client) { mutableStateOf(false) }
}

@Composable
private fun RowScope.ChartPreview(
    type: DmaType,
) {
}

private data class SampleLevel(
    val value: Double,
    val delta: Double,
    val speed: Double,
    val date: OffsetDateTime,
)

/**
 * With base 100 and index 0, wave is 0 + cos(0)·100·0.012 = 1.2, so value is 101.2. The previous
 * value at index −1 is about 100.125, which gives a delta of about 1.075 and a speed of about
 * 0.43. The date is (120 − 0)·2 = 240 s before now. Index 120 maps to now, and larger indexes give
 * future times.
 */
private fun sampleLevel(
    base: Double,
    index: Int,
): SampleLevel {
    val wave = sin(index * 0.42) * base * .026 +
            cos(index * 0.16) * base * .012
    val value = base + wave
    /**
     * The wave formula is computed again at index − 1 rather than by calling sampleLevel, so delta
     * is the change between neighbouring samples.
     */
    val previous = base + sin((index - 1) * 0.42) * base * .026 +
            cos((index - 1) * 0.16) * base * .012
    val delta = value - previous
    /**
     * Each call reads the clock, so two calls with the same index can carry different dates.
     */
    return SampleLevel(
        value = value,
        delta = delta,
        speed = delta / 2.5,
        date = OffsetDateTime.now().minusSeconds((120 - index) * 2L),
    )
}

private data class BounceLevel(
    val yBounce: Double,
    val color: Color,
    val solid: Boolean,
)

@Composable
private fun MonitorPlanEditor(
    editor: String,
    error: String,
    status: String,
    onEditorChange: (String) -> Unit,
    onSave: () -> Unit,
    onRestart: () -> Unit,
) {
}

@Composable
private fun MonitorRuleEditor(
    query: String,
    onQueryChange: (String) -> Unit,
    preferences: AlertPreferences,
    onPreferencesChange: (AlertPreferences) -> Unit,
    onSave: () -> Unit,
    onTest: () -> Unit,
    onFindOverdue: () -> Unit,
    onTrigger: () -> Unit,
) {
}

@Composable
private fun MonitorOverview(plan: MonitorPlan) {
}

@Composable
private fun MonitorLogPanel(
    page: MonitorLogPage,
    filter: MonitorLogFilter,
    onFilterChange: (MonitorLogFilter) -> Unit,
    selected: MonitorLog?,
    onSelect: (MonitorLog) -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onRetry: () -> Unit,
    onExport: () -> Unit,
    onInspectImport: () -> Unit,
    onCommitImport: () -> Unit,
    onUndoImport: () -> Unit,
    onClear: () -> Unit,
    busy: Boolean,
    exportPath: String?,
    importPath: String?,
    status: String,
    recovering: Boolean,
) {
}

/**
 * Keeps a log's position alongside the log itself.
 */
private data class VisibleLog(
    val index: Int,
    val log: MonitorLog,
)

/**
 * Only delegates to clearPerformanceDiagnostics.
 */
private fun releaseMonitorWindows() {
    clearPerformanceDiagnostics()
}
