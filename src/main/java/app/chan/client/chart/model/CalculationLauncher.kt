/*
 * Runs one chart calculation under the calculator's withMutex block, first checking that the view
 * model's version still equals the version captured when this launcher was built. If the version
 * has moved on, it throws CancellationException inside the block, so a stale request stops before
 * any work. Otherwise it records a start event and passes every captured input to the cooperative
 * calculation, with the launcher itself as the calculation. The Chan that call returns is the
 * launcher's result.
 */
package app.chan.client.chart.model

import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.enum.PlatformType
import dzx.chan.client.telemetry.EventValidator
import dzx.chan.client.telemetry.PerfEvent
import app.chan.client.util.ChanMarketChange
import app.chan.client.util.ChartCalculator
import app.chan.client.util.CooperativeChartCalculation
import app.chan.client.util.SessionStore
import java.util.concurrent.CancellationException

internal class CalculationLauncher(
    private val calculator: ChartCalculator,
    private val startVersion: Long,
    private val viewModel: ChartViewModel,
    private val data: List<MarketData>,
    private val freq: KlineFreq,
    private val freqData: Map<KlineFreq, List<MarketData>>,
    private val primary: PrimaryChartConfig,
    private val secondary: SecondaryChartConfig,
    private val cacheKey: String,
    private val changes: Map<String, ChanMarketChange>,
) {
    suspend operator fun invoke(): Chan {
        return calculator.withMutex {
            // Read inside the withMutex block rather than before it, so the check uses the version
            // current when the block actually runs.
            val currentVersion = viewModel.versionFlow.value

            // A newer calculation request supersedes this one
            if (startVersion != currentVersion) {
                // Coroutine machinery treats a CancellationException as cancellation, not as an
                // error.
                throw CancellationException("计算请求已被更新")
            }
            // Recorded only after the version check passes, so superseded requests log no start
            // event.
            EventValidator.checkEvent(PerfEvent.ChartCalculationStarted)
            // Cooperative mode is enabled only when the session host's platform is Web.
            val isWeb = SessionStore.host.platformType == PlatformType.Web

            CooperativeChartCalculation.calculateChartCooperatively(
                calculation = this,
                markets = data,
                freq = freq,
                confirmations = freqData,
                primary = primary,
                secondary = secondary,
                series = cacheKey,
                changes = changes,
                enabled = isWeb
            )
        }
    }
}
