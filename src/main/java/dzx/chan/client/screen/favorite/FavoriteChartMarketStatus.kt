/*
 * Finds the chart of the currently selected pane and passes it, with the global account and
 * membership state, to FavoriteMarketStatusEntry; the popup's expanded flag is kept locally.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.chan.client.GlobalViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.IntervalNestingChartViewModel
import dzx.chan.client.chart.enum.ChartViewType
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.qualifier.named

/** The favorites chart's 行情状态 button and popup, for the selected pane's chart. */
@Composable
fun FavoriteChartMarketStatus() {
    val nesting: IntervalNestingChartViewModel = koinViewModel()
    val layout by nesting.uiState.collectAsStateWithLifecycle()
    // Chart view models are looked up by 1-based names, so selected index 0 resolves
    // standardChartViewModel1; a new selection resolves a different instance.
    val chart = koinViewModel<ChartViewModel>(qualifier = named("standardChartViewModel${layout.currentSelectedIndex + 1}"))
    val global by GlobalViewModel.stateFlow.collectAsStateWithLifecycle()
    // The flag is remembered locally, so it resets when this composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    FavoriteMarketStatusEntry(chart, koinInject(), ChartViewType.KLINE, GlobalViewModel.hasActiveMembership, global.account, koinInject(), expanded, { expanded = it })
}
