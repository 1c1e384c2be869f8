/*
 * Shows a status icon for the chart of the selected security, with a popup of details and a
 * diagnostic dialog. FavoriteMarketStatusEntry collects facts from either the K-line chart or the
 * time-share binder, depending on mode, and checks them against the expected request with
 * applyRequest. It passes them, together with the MQTT state, a minute clock, the trading calendar
 * and the time of the last realtime message, to ChartStatusResolver.buildStatus. The resulting
 * status colours the button and fills the popup rows, and the popup's buttons start a check or a
 * reload through refreshMarketData. MqttNetworkStatusButton is a separate icon that reflects only
 * the MQTT session and calls a reconnect when tapped.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dzx.chan.client.userinfo.ToasterViewModel
import dzx.chan.client.ext.DateTimeUtils
import app.chan.client.AppDispatchers
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.ChinaTimes
import app.chan.client.theme.AppPopupStyle
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.TradingTimePeriod
import dzx.chan.client.chart.enum.ChartViewType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.timeshare.ChartBinder
import dzx.chan.client.mqtt.MqttManager
import dzx.chan.client.mqtt.MqttResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDateTime

@Composable
fun FavoriteMarketStatusEntry(
    chart: ChartViewModel,
    timeShare: ChartBinder,
    mode: ChartViewType,
    hasRealtime: Boolean,
    accessIdentity: String,
    repository: SecurityRepository,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    popupWidth: Dp = 390.dp,
    expectedRequest: KlineRequest? = null
) {
    // The flow is rebuilt only when chart, timeShare or mode change. distinctUntilChanged drops
    // equal consecutive facts, so recomposition follows real changes only.
    val marketFlow = remember(chart, timeShare, mode) {
        if (mode == ChartViewType.KLINE) {
            ChartStateFlow(chart.state).distinctUntilChanged()
        } else {
            TimeShareStateFlow(timeShare.state).distinctUntilChanged()
        }
    }
    // Until the flow emits, an empty FavoriteMarketFacts stands in.
    val rawFacts by marketFlow.collectAsStateWithLifecycle(FavoriteMarketFacts())
    // While the chart still holds a different security, frequency or adjustment than
    // expectedRequest, this yields a loading placeholder instead of the stale facts.
    val facts = rawFacts.applyRequest(expectedRequest)
    val mqttState by MqttManager.state.collectAsStateWithLifecycle()
    // Request values take precedence over loaded facts for type, code and adjustment, while
    // frequency always comes from facts. Null parts are rendered as the text "null", so with no
    // request and no security the key holds "null|null". Each state remembered on cacheKey below
    // resets when any part changes.
    val cacheKey = "$accessIdentity|${expectedRequest?.type ?: facts.security?.type}|${expectedRequest?.code ?: facts.security?.code}|${facts.freq}|${expectedRequest?.adjustmentType ?: facts.adjustment}|$mode"
    // The state object itself is kept so that the calendar loader and the quote collector can
    // write the clock from outside composition.
    val snapshotTimeState = remember { mutableStateOf(ChinaTimes.nowLocal()) }
    var snapshotTime by snapshotTimeState
    // Set to null again when the year changes; buildStatus receives null until a calendar with
    // dates arrives.
    var calendarDates by remember(snapshotTime.year) { mutableStateOf<Set<Int>?>(null) }
    // Bumped by refreshMarketData so that the calendar effect below runs again.
    var calendarRefreshCount by remember { mutableIntStateOf(0) }
    var calendarPeriods by remember(snapshotTime.year) { mutableStateOf<List<TradingTimePeriod>>(emptyList()) }
    // Recreated per cacheKey, so a message time from the previous security never carries over.
    val calculatedSnapshotState = remember(cacheKey) { mutableStateOf<LocalDateTime?>(null) }
    val calculatedSnapshotTime by calculatedSnapshotState
    var checking by remember(cacheKey) { mutableStateOf(false) }
    var reloading by remember(cacheKey) { mutableStateOf(false) }
    var diagnosticOpen by remember(cacheKey) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Not keyed, so the holder outlives key changes and the dispose handler below can still reach
    // the last launched job.
    val reloadJobState = remember { mutableStateOf<Job?>(null) }
    var reloadJob by reloadJobState

    // JobCancelOnDispose gets the job holder as the dispose result, so it runs when cacheKey,
    // chart or mode change or when the entry leaves composition.
    DisposableEffect(cacheKey, chart, mode) { JobCancelOnDispose(reloadJobState) }
    // Keyed on Unit, so one loop runs for the life of the composition. The clock moves every 60
    // seconds, letting the status change with the time even when no new data arrives.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            snapshotTime = ChinaTimes.nowLocal()
        }
    }
    // This reruns on a year change or on each manual refresh. The previous year's calendar is merged
    // in so dates near the year start resolve. Results are applied only when the current year has dates,
    // so a failed or empty fetch keeps the previous calendar.
    LaunchedEffect(snapshotTime.year, calendarRefreshCount) {
        try {
            // The loader runs on the IO dispatcher and is handed the clock state rather than a
            // copied time.
            val calendars = withContext(AppDispatchers.ioDispatcher) {
                TradingCalendarPairLoader(repository, snapshotTimeState).fetchCalendarPair()
            }
            val (current, next) = calendars
            if (current != null && current.dates.isNotEmpty()) {
                // Dates from both returned calendars are unioned, while periods come from the
                // current one only.
                calendarDates = current.dates + (next?.dates ?: emptySet())
                calendarPeriods = current.periods
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // 取不到交易日历时保留原有日历
        }
    }
    // Also runs on the first composition, so the popup starts closed and closes whenever the
    // security, mode or realtime flag changes.
    LaunchedEffect(cacheKey, hasRealtime) { onExpandedChange(false) }
    // Each quote or K-line message for this security sets calculatedSnapshotTime and the clock to now.
    LaunchedEffect(cacheKey, hasRealtime, facts.security?.type, facts.security?.code) {
        // Without a security or realtime feed the effect ends without subscribing. Otherwise
        // collect suspends until the keys change. The collector keeps the facts captured at
        // launch; later facts reach it only when a key changes.
        val security = facts.security ?: return@LaunchedEffect
        if (!hasRealtime) return@LaunchedEffect
        MqttManager.messages.collect(QuoteTopicCollector(security, facts, calculatedSnapshotState, snapshotTimeState))
    }
    // Time-share mode is evaluated as one-minute data, whatever facts.freq holds.
    val status = ChartStatusResolver.buildStatus(
        facts.latestTime,
        if (mode == ChartViewType.TIME_SHARE) KlineFreq.MINUTE1 else facts.freq,
        hasRealtime,
        facts.isLoading,
        mqttState,
        facts.snapshot,
        snapshotTime,
        calendarDates,
        calendarPeriods,
        calculatedSnapshotTime,
    )

    // A surface luminance below 0.5 is treated as a dark theme, which selects the lighter green
    // and amber.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val statusColor = when (status.tone) {
        StatusLevel.NORMAL -> if (isDark) Color(0xFF75D4AF) else Color(0xFF26815F)
        StatusLevel.WARNING -> if (isDark) Color(0xFFF0C177) else Color(0xFFB17424)
        StatusLevel.ERROR -> MaterialTheme.colorScheme.error
        StatusLevel.HISTORY -> MaterialTheme.colorScheme.onSurfaceVariant
        StatusLevel.PENDING -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val mqttStatusLabel = when (mqttState) {
        MqttResult.Loading -> "已连接"
        MqttResult.Success -> "连接中"
        MqttResult.Idle -> "未连接"
        is MqttResult.Failure -> "连接失败"
    }
    // A local copy lets the smart cast on security work inside the when below.
    val security = facts.security
    // The loaded security is preferred, then the requested code, then the no-selection text.
    val currentStockLabel = when {
        security != null -> "${security.code} ${security.name} · ${if (mode == ChartViewType.KLINE) "${facts.freq.description}线" else "分时"}"
        expectedRequest != null -> "${expectedRequest.code} · ${if (mode == ChartViewType.KLINE) "${expectedRequest.freq.description}线" else "分时"}"
        else -> "未选择证券"
    }
    // The same rows feed the popup and the diagnostic text. latestTime is shown as given, and
    // missing values show a dash.
    val statusRows = listOf(
        "当前证券" to currentStockLabel,
        "图表最新行情" to (facts.latestTime ?: "—"),
        "快照生成时间" to (facts.snapshot.asOf?.let { DateTimeUtils.formatDateTime(it, "yyyy-MM-dd HH:mm:ss") } ?: "—"),
        "行情连接" to mqttStatusLabel
    )

    // reload 为 true 时重取数据，否则只检查更新
    fun refreshMarketData(reload: Boolean) {
        // This guard ignores a call while a check runs, while the chart is loading or when there
        // is no security. The popup buttons are disabled under the same conditions.
        if (!checking && !facts.isLoading && facts.security != null) {
            checking = true
            reloading = reload
            // The trading calendar is refetched together with the market data.
            calendarRefreshCount++
            reloadJob = scope.launch {
                try {
                    if (hasRealtime) {
                        MqttManager.ensureConnected()
                    }
                    val updated = if (mode == ChartViewType.KLINE) {
                        if (reload) chart.reload() else chart.checkForUpdate()
                    } else {
                        if (reload) timeShare.reload() else timeShare.checkForUpdate()
                    }
                    // The clock is reset after the call whatever its result, so the status is
                    // re-evaluated against the current time.
                    snapshotTime = ChinaTimes.nowLocal()
                    // The Boolean comes from the chart or binder call. False shows a warning and
                    // leaves the chart as it is.
                    if (updated) {
                        ToasterViewModel.showInfo(if (reload) "已重新获取并显示当前证券数据" else "已取得最新快照，请查看行情状态")
                    } else {
                        ToasterViewModel.showWarning(if (reload) "重取数据失败，请稍后重试" else "检查更新失败，已保留当前图表")
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    ToasterViewModel.showWarning(if (reload) "重取数据失败，请检查网络后重试" else "检查更新失败，请稍后重试")
                } finally {
                    checking = false
                    reloading = false
                }
            }
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        FavoriteMarketStatusButton(status = status, color = statusColor, onClick = { onExpandedChange(!expanded) })
        if (expanded) {
            // The popup is focusable, so taps outside it and back presses dismiss it. Dismissal is
            // ignored while the diagnostic dialog is open, so opening the dialog does not collapse
            // the popup.
            Popup(alignment = Alignment.BottomEnd, onDismissRequest = { if (!diagnosticOpen) onExpandedChange(false) }, properties = PopupProperties(focusable = true)) {
                FavoriteMarketStatusDetails(
                    status = status,
                    rows = statusRows,
                    color = statusColor,
                    popupWidth = popupWidth,
                    enabled = facts.security != null && !facts.isLoading && !checking,
                    checking = checking,
                    reloading = reloading,
                    onClose = { onExpandedChange(false) },
                    onReload = { refreshMarketData(reload = true) },
                    onDiagnostic = { diagnosticOpen = true },
                    onCheck = { refreshMarketData(reload = false) }
                )
            }
        }
    }

    if (diagnosticOpen) {
        val clipboard = LocalClipboardManager.current
        // The first line is the status title, followed by one "label：value" line per row, joined
        // with newlines.
        val diagnostic = (listOf("行情状态：${status.title}") + statusRows.map { "${it.first}：${it.second}" }).joinToString("\n")
        AlertDialog(
            onDismissRequest = { diagnosticOpen = false },
            title = { Text("显示故障诊断", style = MaterialTheme.typography.titleMedium) },
            text = {
                SelectionContainer { Text(diagnostic, style = MaterialTheme.typography.bodySmall) }
            },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        // If the clipboard write throws, a warning points to manually selecting
                        // the text inside the SelectionContainer.
                        clipboard.setText(AnnotatedString(diagnostic))
                        ToasterViewModel.showInfo("行情诊断已复制")
                    } catch (exception: Exception) {
                        ToasterViewModel.showWarning("复制失败，请手动选中诊断文字复制")
                    }
                }) {
                    Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("复制")
                }
            },
            dismissButton = {
                TextButton(onClick = { diagnosticOpen = false }) {
                    Icon(imageVector = Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("关闭")
                }
            }
        )
    }
}

/**
 * 只看应用 MQTT 会话：连上才亮绿。
 */
@Composable
fun MqttNetworkStatusButton() {
    // Collects the MQTT state in a lifecycle-aware way and passes it to the stateless overload.
    val state by MqttManager.state.collectAsStateWithLifecycle()
    MqttNetworkStatusButton(connection = state)
}

/**
 * A tap calls onReconnect, which defaults to MqttManager.ensureConnected. The status text is shown
 * in a tooltip above the icon and also serves as its content description.
 */
@Composable
fun MqttNetworkStatusButton(
    connection: MqttResult,
    onReconnect: () -> Unit = { MqttManager.ensureConnected() },
) {
    val connectedColor = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) Color(0xFF75D4AF) else Color(0xFF26815F)
    val (tint, status) = when (connection) {
        MqttResult.Loading -> connectedColor to "连接成功"
        MqttResult.Success -> MaterialTheme.colorScheme.onSurfaceVariant to "连接中"
        MqttResult.Idle -> MaterialTheme.colorScheme.error to "未连接"
        is MqttResult.Failure -> MaterialTheme.colorScheme.error to "连接失败"
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(status) } },
        state = rememberTooltipState(),
    ) {
        IconButton(onClick = onReconnect, modifier = Modifier.size(40.dp, 40.dp)) {
            Icon(imageVector = MqttNetworkIcon, contentDescription = status, modifier = Modifier.size(22.dp), tint = tint)
        }
    }
}

/**
 * Built once for a 24×24 viewport. The black fill is replaced by the tint that Icon applies.
 */
private val MqttNetworkIcon: ImageVector = ImageVector.Builder(
    name = "MqttNetwork",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f
).addPath(
    pathData = PathParser().parsePathString("M3,22V15H6V11h5V9H8V2h8V9H13v2h5v4h3v7H13V15h3V13H8v2h3v7H3ZM10,7h4V4H10V7ZM5,20H9V17H5v3Zm10,0h4V17H15v3ZM12,7ZM9,17Zm6,0Z").toNodes(),
    fill = SolidColor(Color.Black)
).build()

/**
 * The status tone comes in as color; the status label goes into the content description.
 */
@Composable
fun FavoriteMarketStatusButton(status: FavoriteMarketStatus, color: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(40.dp, 40.dp)) {
        Icon(Icons.Outlined.CandlestickChart, "行情状态：${status.label}", modifier = Modifier.size(22.dp), tint = color)
    }
}

/**
 * Lays out a header with a close button, the status title in the status colour, its description,
 * the rows and the action buttons. The Column is exactly popupWidth wide and scrolls once it
 * passes 560dp in height.
 */
@Composable
fun FavoriteMarketStatusDetails(
    status: FavoriteMarketStatus,
    rows: List<Pair<String, String>>,
    color: Color,
    popupWidth: Dp,
    enabled: Boolean,
    checking: Boolean,
    reloading: Boolean,
    onClose: () -> Unit,
    onReload: () -> Unit,
    onDiagnostic: () -> Unit,
    onCheck: () -> Unit
) {
    // The surface is capped at popupWidth. Its 38dp bottom padding lifts the card above the
    // bottom-end point the popup is aligned to.
    Surface(
        modifier = Modifier.widthIn(max = popupWidth).padding(bottom = 38.dp),
        shape = AppPopupStyle.shape,
        color = AppPopupStyle.containerColor,
        contentColor = AppPopupStyle.contentColor,
        tonalElevation = AppPopupStyle.smallSpacing,
        shadowElevation = AppPopupStyle.largeSpacing,
        border = AppPopupStyle.border
    ) {
        Column(
            modifier = Modifier.width(popupWidth).heightIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("行情状态", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) { Icon(Icons.Outlined.Close, contentDescription = "关闭行情状态") }
            }
            Text(status.title, style = MaterialTheme.typography.titleSmall, color = color, modifier = Modifier.padding(top = 12.dp))
            Text(status.description, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp, bottom = 12.dp))
            HorizontalDivider()
            rows.forEach { (label, value) ->
                MarketStatusRow(label, value)
            }
            Spacer(Modifier.height(8.dp))
            MarketDataRefreshActions(enabled = enabled, checking = checking, reloading = reloading, onReload = onReload, onDiagnostic = onDiagnostic, onCheck = onCheck)
        }
    }
}

@Composable
private fun MarketStatusRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 11.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A fixed 104dp label column keeps the values aligned, and each value takes the remaining
        // width.
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(104.dp))
        Text(value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}

/**
 * Diagnostics stay enabled at all times, while reload and check follow enabled.
 */
@Composable
fun MarketDataRefreshActions(
    enabled: Boolean,
    checking: Boolean,
    reloading: Boolean,
    onReload: () -> Unit,
    onDiagnostic: () -> Unit,
    onCheck: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        // fill = false lets the buttons shrink in a narrow popup without being stretched to equal
        // widths.
        TextButton(onClick = onDiagnostic, modifier = Modifier.weight(1f, fill = false)) { Text("故障诊断") }
        TextButton(onClick = onReload, enabled = enabled, modifier = Modifier.weight(1f, fill = false)) { Text(if (reloading) "重取中…" else "重取数据") }
        // During a reload, checking is also true, so the check label shows progress only for a
        // plain check.
        TextButton(onClick = onCheck, enabled = enabled, modifier = Modifier.weight(1f, fill = false)) { Text(if (checking && !reloading) "正在检查…" else "检查更新") }
    }
}

/**
 * A null request returns the receiver. Because && binds tighter than ||, adjustment is compared
 * only when freq is not NONE. For example, matching code and frequency but a different adjustment
 * yields fresh facts with the expected freq and isLoading true. That placeholder also blocks
 * refreshMarketData and disables the popup buttons.
 */
fun FavoriteMarketFacts.applyRequest(request: KlineRequest?): FavoriteMarketFacts {
    val expected = request ?: return this
    return if (
        security?.type != expected.type ||
        security?.code != expected.code ||
        freq != expected.freq ||
        freq != KlineFreq.NONE && adjustment != expected.adjustmentType
    ) {
        FavoriteMarketFacts(freq = expected.freq, isLoading = true)
    } else {
        this
    }
}
