package dzx.chan.client.screen.favorite

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.chan.client.GlobalViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.monitor.MonitorCell
import app.chan.client.monitor.MonitorRepository
import dzx.chan.client.chart.enum.LayoutWindowType
import dzx.chan.client.model.Security
import dzx.chan.client.userinfo.ToasterViewModel
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.qualifier.named

/** 加入盯盘: the favorites chart's panes (security and period each) become a monitor plan. */
@Composable
fun JoinMonitorButton(security: Security, layoutType: LayoutWindowType) {
    val panes = List(6) { koinViewModel<ChartViewModel>(qualifier = named("standardChartViewModel${it + 1}")) }
    val joining = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    TextButton(enabled = !joining.value, onClick = {
        val global = GlobalViewModel.stateFlow.value
        runCatching {
            val cells = panes.map { p -> p.state.value.let { MonitorCell(security = it.security, period = it.klineFreq) } }
            createMonitorPlan(security, layoutType, cells, global.primaryChartConfig, global.secondaryChartConfig)
        }.onFailure { ToasterViewModel.showError(it.message ?: "加入盯盘失败，请重试") }.onSuccess { plan ->
            joining.value = true
            scope.launch { JoinMonitorLambda(MonitorRepository(), plan, GlobalViewModel.account, joining).runJoinMonitor(this) }
        }
    }) { MobileCompatibleText("加入盯盘") }
}
