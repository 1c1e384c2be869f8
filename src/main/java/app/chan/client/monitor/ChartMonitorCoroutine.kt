/*
 * Checks each incoming chart state against the expected title, membership access and the current
 * primary and secondary configs, then hands it to the local runtime along with the plan revision.
 * For each notification the runtime reports, a coroutine applies the trading-day rule and checks
 * title and access again. Based on the plan's delivery preferences, it then writes toast text into
 * alertState, queues a sound cue on the channel, or both. Exceptions from the runtime are turned
 * into an error message.
 */
package app.chan.client.monitor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.StandardChartState
import chan.client.alert.AlertCountParser
import chan.client.alert.TradingDayChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 把图表状态交给本地提醒运行时，并按监控计划的投递偏好弹出提示或播放提示音。
 */
class ChartMonitorCoroutine(
    private val expectedTitle: String,
    private val runtime: MonitorLocalRuntime,
    private val titleState: State<String>,
    private val primaryConfig: State<PrimaryChartConfig>,
    private val secondaryConfig: State<SecondaryChartConfig>,
    private val planState: State<MonitorPlan?>,
    private val scope: CoroutineScope,
    private val channel: Channel<MonitorSoundCue>,
    private val alertState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) {
    /**
     * 仅当标题、访问权限与主副图配置都与当前一致时处理该图表状态；保存失败时写入错误信息。
     */
    suspend fun runSuspend(chart: StandardChartState) {
            // Any mismatch means the chart belongs to another screen or an older config, so it is
            // ignored without any message.
            if (titleState.value != expectedTitle ||
                MembershipPolicy.currentAccess() != AccessLevel.ALLOWED ||
                chart.primaryChartConfig != primaryConfig.value ||
                chart.secondaryChartConfig != secondaryConfig.value
            ) return
            try {
                // When there is no plan, the revision passed is 0.
                runtime.accept(chart, planState.value?.revision ?: 0L) { notification ->
                    if (MembershipPolicy.currentAccess() != AccessLevel.ALLOWED) return@accept
                    val log = notification.log
                    // The trading-day check suspends, so it runs in a new coroutine on scope, and
                    // title and access are read again after it returns.
                    scope.launch {
                        val allowed = TradingDayChecker.shouldAlertAsync(
                            log.period,
                            log.structuralTime,
                            notification.notificationTime,
                            log.securityCode,
                        )
                        if (!allowed || titleState.value != expectedTitle ||
                            MembershipPolicy.currentAccess() != AccessLevel.ALLOWED) return@launch
                        val deliveryPreferences = planState.value?.deliveryPreferences
                        if (deliveryPreferences?.toast == true) {
                            // For example, source PEN with status CANDIDATE shows 笔 and 候选. An
                            // unknown source is shown as it is, and any status other than
                            // CANDIDATE shows 已确认.
                            alertState.value = "${log.securityName} · ${SignalLogUtil.freqDisplayName(log.period)} · " +
                                "${if (log.source == "PEN") "笔" else if (log.source == "SEGMENT") "段" else log.source} · " +
                                "${log.signalType} ${if (log.status == "CANDIDATE") "候选" else "已确认"}"
                        }
                        if (deliveryPreferences?.sound == true) {
                            // trySend does not suspend, and its result is ignored. The cue count
                            // falls back to 1 when parseCount returns null.
                            channel.trySend(MonitorSoundCue(AlertCountParser.parseCount(log.signalType) ?: 1, notification))
                        }
                    }
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the calling coroutine still stops, instead of being
                // reported as a save failure.
                if (error is CancellationException) throw error
                errorState.value = "本地提醒账本保存失败：${error.message}"
            }
    }
}
