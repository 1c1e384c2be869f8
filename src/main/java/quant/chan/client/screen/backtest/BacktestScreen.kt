/*
 * Builds the backtest screen in Compose: a fixed-width parameter form, a record list and a result
 * pane that fills the remaining width, all drawn from one BacktestUiState collected from the view
 * model. Edits go back through the view model, either as updateForm calls that map the current
 * form to a changed copy, or by writing a copied state straight into viewModel.uiState. The result
 * pane filters the equity points, trades and trade points by state.playbackIndex, so moving that
 * index reveals more of the run. The chart parameter dialog sits outside the main column and shows
 * while showParamDialog is set.
 */
package quant.chan.client.screen.backtest

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import dzx.chan.client.mobile.components.SelectionState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.KlineFreq
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel

/**
 * The 回测 tab: the parameter form (securities limited by membership), the account's records, and
 * the selected result with its summary, equity curve, trades and playback.
 */
@Composable
fun BacktestScreen() {
    val viewModel: BacktestViewModel = koinViewModel()
    // collectAsState recomposes on every uiState emission, and each child below reads this one
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The message row appears only while state.message is non-null; dismissing it is left to
        // the view model.
        state.message?.let { message ->
            Row(Modifier.fillMaxWidth()) {
                Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                TextButton(onClick = viewModel::dismissMessage) { Text("关闭") }
            }
        }
        // The form (320dp) and the record list (280dp) have fixed widths, and weight(1f) gives the
        // result pane whatever width is left.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BacktestForm(state, viewModel, Modifier.width(320.dp).fillMaxHeight())
            BacktestRecordList(state, viewModel, Modifier.width(280.dp).fillMaxHeight())
            BacktestResultPane(state, viewModel, Modifier.weight(1f).fillMaxHeight())
        }
    }
    if (state.showParamDialog) {
        BacktestChartConfigDialog(state.form, UpdateFormRef(viewModel)) {
            // This reads viewModel.uiState.value when the dialog closes, not the captured state,
            // so it copies the latest state and changes only showParamDialog.
            viewModel.uiState.value = viewModel.uiState.value.copy(showParamDialog = false)
        }
    }
}

@Composable
private fun BacktestForm(state: BacktestUiState, viewModel: BacktestViewModel, modifier: Modifier) {
    val form = state.form
    val updateForm = UpdateFormRef(viewModel)
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // VIP and below choose among their favorites only, SVIP among the whole market; never an index.
    val choices = remember(state.searchMemberLevel, state.securities, state.favoriteSecurities, query) {
        // The steps run in order: the membership filter, then the query match (code without case,
        // name with case), then a cap of 50. A blank query keeps every allowed security. The
        // remember keys rebuild the list whenever the level, either list or the query changes.
        MemberSecurityFilter.selectSecurities(state.searchMemberLevel, state.securities, state.favoriteSecurities)
            .filter { query.isBlank() || it.code.contains(query, ignoreCase = true) || it.name.contains(query) }
            .take(50)
    }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("回测参数", style = MaterialTheme.typography.titleMedium)
        Text("证券：${form.securityName} ${form.code}")
        // The query lives only in this composable's remembered state, so the view model never sees
        // it.
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("搜索证券") }, singleLine = true)
        // The choice list is capped at 160dp and scrolls on its own, inside the form's outer
        // scroll.
        Column(Modifier.fillMaxWidth().heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
            // Each row is clickable, and a click hands that security to SelectSecurityRef.
            choices.forEach { security ->
                Text(
                    "${security.name}  ${security.code}",
                    Modifier.fillMaxWidth().clickable { SelectSecurityRef(viewModel)(security) }.padding(vertical = 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Text(MemberSecurityFilter.getUpgradeHint(state.searchMemberLevel), style = MaterialTheme.typography.bodySmall)
        state.favoriteSecuritiesError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only frequencies with visible set get a chip, and a chip shows as selected when it
            // equals form.freq.
            KlineFreq.entries.filter { it.visible }.forEach { freq ->
                FilterChip(form.freq == freq, { updateForm { it.copy(freq = freq) } }, label = { Text(freq.description) })
            }
        }
        // Both dates stay as raw strings in the form; this screen does not validate them.
        DateField("开始日期 (yyyy-MM-dd)", form.startDate) { v -> updateForm { it.copy(startDate = v) } }
        DateField("结束日期 (yyyy-MM-dd)", form.endDate) { v -> updateForm { it.copy(endDate = v) } }
        FormField("初始资金", form.initialCash) { v -> updateForm { it.copy(initialCash = v) } }
        FormField("手续费率", form.feeRate) { v -> updateForm { it.copy(feeRate = v) } }
        FormField("滑点", form.slippageRate) { v -> updateForm { it.copy(slippageRate = v) } }
        // The six position percentages are built as SignalCapitalInput values and then drawn
        // through FormField, so each one gets the same single-line field.
        listOf(
            SignalCapitalInput("一买仓位 %", form.buy1CashPercent) { v -> updateForm { it.copy(buy1CashPercent = v) } },
            SignalCapitalInput("二买仓位 %", form.buy2CashPercent) { v -> updateForm { it.copy(buy2CashPercent = v) } },
            SignalCapitalInput("三买仓位 %", form.buy3CashPercent) { v -> updateForm { it.copy(buy3CashPercent = v) } },
            SignalCapitalInput("一卖仓位 %", form.sell1PositionPercent) { v -> updateForm { it.copy(sell1PositionPercent = v) } },
            SignalCapitalInput("二卖仓位 %", form.sell2PositionPercent) { v -> updateForm { it.copy(sell2PositionPercent = v) } },
            SignalCapitalInput("三卖仓位 %", form.sell3PositionPercent) { v -> updateForm { it.copy(sell3PositionPercent = v) } },
        ).forEach { input -> FormField(input.signalLabel, input.percent, input.onPercentChange) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            BacktestSignalSourceScope.entries.forEach { scopeOption ->
                FilterChip(form.sourceScope == scopeOption, { updateForm { it.copy(sourceScope = scopeOption) } }, label = { Text(scopeOption.label) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Opens the chart parameter dialog by writing a copy of the current state with
            // showParamDialog set to true.
            TextButton(onClick = { viewModel.uiState.value = viewModel.uiState.value.copy(showParamDialog = true) }) { Text("图表参数") }
            TextButton(onClick = RestoreChartConfigRef(viewModel)) { Text("恢复自选配置") }
        }
        if (state.loading) {
            // The progress is clamped to 0..1, so a calculationProgress of 1.3 draws a full bar
            // and a negative one draws an empty bar.
            LinearProgressIndicator(progress = { state.calculationProgress.toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
        // The button is disabled while loading, so a second run cannot start from here until the
        // first one finishes.
        Button(onClick = viewModel::runBacktest, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("开始回测") }
        // The membership button appears only when the level allows zero backtest records.
        if (state.searchMemberLevel.backtestRecordLimit == 0) {
            // The coroutine runs in the form's composition scope, so it is cancelled if the form
            // leaves composition.
            TextButton(onClick = { scope.launch { DelayedRefreshLambda().runSuspend(this) } }) { Text("开通会员") }
        }
    }
}

@Composable
private fun FormField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

/** A date typed as yyyy-MM-dd or picked from the month calendar of its field's icon. */
@Composable
private fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    // A null month means the calendar is closed, and a non-null month is the one on display. The
    // icon opens it at the month of the typed date, or at today's month when the text does not
    // parse, for example when it is blank or half typed.
    var month by remember { mutableStateOf<BacktestCalendarMonth?>(null) }
    Box {
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, trailingIcon = {
            IconButton(onClick = {
                val date = runCatching { java.time.LocalDate.parse(value) }.getOrNull() ?: java.time.LocalDate.now()
                month = BacktestCalendarMonth(date.year, date.monthValue)
            }) { Icon(Icons.Outlined.DateRange, contentDescription = "选择日期") }
        })
        // The menu is expanded whenever month is set, and dismissing it clears month.
        DropdownMenu(month != null, { month = null }) {
            // Reading month through a local lets the rest of the block use a non-null value, and
            // the block draws nothing when month is null.
            val shown = month ?: return@DropdownMenu
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrows step back or forward one month through plusMonths; they never pick a
                // date.
                TextButton(onClick = { month = shown.plusMonths(-1) }) { Text("<") }
                Text("${shown.year}年${shown.month}月", Modifier.width(120.dp), textAlign = TextAlign.Center)
                TextButton(onClick = { month = shown.plusMonths(1) }) { Text(">") }
            }
            (listOf("日", "一", "二", "三", "四", "五", "六").map { null to it } + shown.buildCalendarCells().map { it to it.date.day.toString() })
                .chunked(7).forEach { week ->
                    Row {
                        // The seven weekday headers are paired with a null cell, so chunked(7)
                        // makes them the first row, and they are not clickable. The !! is
                        // therefore reached only for day cells. Days outside the shown month are
                        // drawn in the outline colour. Picking a day writes its date text through
                        // onChange and closes the menu.
                        week.forEach { (cell, text) ->
                            Text(
                                text,
                                Modifier.size(36.dp).clickable(enabled = cell != null) { onChange(cell!!.date.toString()); month = null }.padding(top = 8.dp),
                                color = if (cell?.inCurrentMonth == false) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
        }
    }
}

@Composable
private fun BacktestRecordList(state: BacktestUiState, viewModel: BacktestViewModel, modifier: Modifier) {
    // The selection lives only in this composable, and a non-null selectedItems means selection
    // mode is on.
    val selection = remember { SelectionState() }
    Column(modifier) {
        Row {
            // The title shows the record count against the level's limit. Clicking it flips
            // recordsExpanded on a copy of this composition's state snapshot.
            Text(
                "回测记录（${state.records.size}/${state.searchMemberLevel.backtestRecordLimit}）",
                Modifier.weight(1f).clickable { viewModel.uiState.value = state.copy(recordsExpanded = !state.recordsExpanded) },
                style = MaterialTheme.typography.titleMedium,
            )
            // Refreshing happens only when the view model has an activeRecordId, and the call
            // passes the current requestVersion along with it.
            IconButton(onClick = { viewModel.activeRecordId?.let { viewModel.refreshRecords(it, viewModel.requestVersion.value) } }) {
                Icon(Icons.Outlined.Refresh, contentDescription = "刷新回测记录")
            }
        }
        if (state.refreshingRecords) LinearProgressIndicator(Modifier.fillMaxWidth())
        selection.selectedItems?.let { selected ->
            Row {
                // Delete is enabled only with a non-empty selection and no delete already running.
                // selection.reset is passed as the callback for DeleteRecordsRef to invoke.
                TextButton(onClick = { DeleteRecordsRef(viewModel)(selected) { selection.reset() } }, enabled = selected.isNotEmpty() && !state.deletingRecords) {
                    Text("删除所选（${selected.size}）")
                }
                TextButton(onClick = selection::reset) { Text("取消") }
            }
        }
        if (state.recordsExpanded) {
            // The record rows are built once per composition from the current records and
            // selection. Toggling and selecting a row go to the selection state and to
            // SelectRecordRef.
            val rows = RecordListItemContent(state.records, selection, false, selection::toggle, state.selectedRecordId, SelectRecordRef(viewModel))
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying each row by record id keeps row identity when records are removed or
                // reordered.
                items(state.records.size, key = { state.records[it].id }) { index -> with(rows) { RecordItem(index) } }
            }
        }
    }
}

@Composable
private fun BacktestResultPane(state: BacktestUiState, viewModel: BacktestViewModel, modifier: Modifier) {
    val result = state.result
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no result the pane shows one status line and returns early, so nothing below runs.
        if (result == null) {
            // While a record detail is loading, the text says so instead of reporting that there
            // is no result.
            Text(if (state.loadingRecordDetailId != null) "正在加载回测记录…" else "暂无回测结果")
            return@Column
        }
        val summary = result.summary
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${result.securityName}  ${result.params.freq.description}", style = MaterialTheme.typography.titleMedium)
            // Copies the shown result's parameters and security name back into the form, so the
            // same run can be edited and started again.
            TextButton(onClick = { viewModel.updateForm { createRunRequest(result.params, result.securityName) } }) { Text("填入回测参数") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("初始资金 ${summary.initialCash}")
            Text("最终权益 ${summary.finalEquity}")
            Text("总收益 ${formatPercent(summary.totalReturn)}")
            Text("年化 ${formatPercent(summary.annualizedReturn)}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("最大回撤 ${formatPercent(summary.maxDrawdown)}")
            Text("交易次数 ${summary.tradeCount}")
            Text("胜率 ${formatPercent(summary.winRate)}")
            Text("盈亏比 ${summary.profitFactor}")
        }
        // Playback shows the curve and trades up to the replayed bar.
        val shownIndex = state.playbackIndex
        // total is the number of market bars, which bounds how far a drag over the curve can seek.
        val total = result.markets.size
        // Only points with an index below playbackIndex are drawn. An index of 0 shows no points,
        // and an index of total or more shows every point.
        val shownPoints = result.equityCurve.filter { it.index < shownIndex }
        // The hover state is keyed on the result, so it resets when a different result loads. It
        // indexes shownPoints, and a missing entry makes the label fall back to the prompt text.
        val hoverIndex = remember(result) { mutableStateOf<Int?>(null) }
        // Dragging over the curve seeks the playback; hovering shows the equity point under the pointer.
        Text(
            hoverIndex.value?.let(shownPoints::getOrNull)?.let { "${it.time}  权益 ${it.equity}" } ?: "在权益曲线上拖动以定位回放",
            style = MaterialTheme.typography.bodySmall,
        )
        EquityCurve(
            shownPoints,
            Modifier.fillMaxWidth().height(160.dp)
                .pointerInput(total) {
                    // The pointerInput block restarts when total changes, so the tracker is
                    // rebuilt with the new bar count. The loop then keeps feeding pointer events
                    // to track for as long as the block runs.
                    val tracker = DragSeekTracker(SeekPlaybackRef(viewModel), total)
                    while (true) awaitPointerEventScope { with(tracker) { track() } }
                }
                .pointerInput(shownPoints) { awaitPointerEventScope { with(HoverIndexTracker(shownPoints, hoverIndex)) { track() } } },
        )
        Row {
            // One button both starts and pauses playback, depending on state.playing.
            TextButton(onClick = if (state.playing) StopPlaybackRef(viewModel) else StartPlaybackRef(viewModel)) {
                Text(if (state.playing) "暂停" else "回放")
            }
            BacktestPlaybackSpeed.entries.forEach { speed ->
                FilterChip(state.playbackSpeed == speed, { ChangeSpeedRef(viewModel)(speed) }, label = { Text(speed.label) })
            }
        }
        // The tab index is remembered without a key, so it stays the same when a different result
        // loads.
        var tab by remember { mutableIntStateOf(0) }
        TabRow(tab) {
            Tab(tab == 0, { tab = 0 }, text = { Text("交易") })
            Tab(tab == 1, { tab = 1 }, text = { Text("买卖点") })
        }
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize()) {
                if (tab == 0) {
                    // Trades are filtered by bar index in the same way as the curve, so they
                    // appear as playback reaches them.
                    items(result.trades.filter { it.index < shownIndex }) { trade ->
                        Text("${trade.time}  ${trade.direction} ${trade.signal}  ${trade.quantity} @ ${trade.price}  资产 ${trade.totalAssets}")
                    }
                } else {
                    // Trade points are filtered by actionableAtIndex, which is the bar at which
                    // each point became actionable.
                    items(result.tradePointSnapshots.filter { it.actionableAtIndex < shownIndex }) { point ->
                        Text("${point.actionableAtTime}  ${point.type}  ${point.source}  ${point.actionablePrice}")
                    }
                }
            }
        }
    }
}

@Composable
private fun EquityCurve(points: List<BacktestEquityPoint>, modifier: Modifier) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        // With fewer than two points there is no segment to draw, and a single point would make
        // the step divide by zero.
        if (points.size < 2) return@Canvas
        val min = points.minOf { it.equity }
        // A flat curve has a span of 0, so 1.0 is used instead, and every point then lies on the
        // bottom edge. With equities 100, 150 and 200, min is 100 and span is 100, so 150 is drawn
        // at half height.
        val span = (points.maxOf { it.equity } - min).takeIf { it > 0 } ?: 1.0
        // x runs from 0 for the first point to the full width for the last, with the points evenly
        // spaced by bar position rather than by time.
        val step = size.width / (points.size - 1)
        points.zipWithNext().forEachIndexed { i, (a, b) ->
            drawLine(
                color,
                Offset(i * step, (size.height * (1 - (a.equity - min) / span)).toFloat()),
                Offset((i + 1) * step, (size.height * (1 - (b.equity - min) / span)).toFloat()),
                strokeWidth = 2f,
            )
        }
    }
}

@Composable
private fun BacktestChartConfigDialog(
    form: BacktestFormState,
    updateForm: (((BacktestFormState) -> BacktestFormState)) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tab 0 edits the primary chart config and tab 1 edits the secondary one.
    var tab by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("图表参数") },
        text = {
            Column(Modifier.width(520.dp).height(520.dp)) {
                TabRow(tab) {
                    Tab(tab == 0, { tab = 0 }, text = { Text("主图") })
                    Tab(tab == 1, { tab = 1 }, text = { Text("副图") })
                }
                if (tab == 0) {
                    // Each update copies only its own half into chartConfig, so editing the main
                    // chart leaves the secondary config as it was.
                    BacktestPrimaryChartConfigPanel(
                        form.chartConfig.primary,
                        { primary -> updateForm { it.copy(chartConfig = it.chartConfig.copy(primary = primary)) } },
                        Modifier.weight(1f),
                    )
                } else {
                    BacktestSecondaryChartConfigPanel(
                        form.chartConfig.secondary,
                        { secondary -> updateForm { it.copy(chartConfig = it.chartConfig.copy(secondary = secondary)) } },
                        Modifier.weight(1f),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
    )
}
