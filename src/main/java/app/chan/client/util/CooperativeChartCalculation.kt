/*
 * Decides whether a multi-level chart is built in one synchronous pass or in batches that yield
 * between each one. The calculator is asked whether cached state must be reset or history rebuilt
 * for the main series or any confirmation level. The batched path through
 * initializeWithDivergenceConfirmation is taken only when enabled is true, some list exceeds 256
 * entries and one of those checks reports a rebuild.
 */
package app.chan.client.util

import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.Chan
import app.chan.client.chart.model.MarketData
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

object CooperativeChartCalculation {
/**
 * 历史较长且需要完整计算时，分批计算并在批次之间让出给 UI；否则直接同步计算。
 */
internal suspend fun calculateChartCooperatively(
    calculation: ChartCalculator,
    markets: List<MarketData>,
    freq: KlineFreq,
    confirmations: Map<KlineFreq, List<MarketData>>,
    primary: PrimaryChartConfig,
    secondary: SecondaryChartConfig,
    series: String,
    changes: Map<String, ChanMarketChange>,
    enabled: Boolean,
    yieldToUi: suspend () -> Unit = { delay(1) }
): Chan {
    // For example 300 current markets makes this false even when every confirmation list has at
    // most 256; an empty confirmations map passes the all check.
    val smallHistory = markets.size <= 256 && confirmations.values.all { it.size <= 256 }
    // The checks short-circuit, so once one reports true the later rebuild checks are not called.
    val needsHistory = calculation.shouldResetCache(series, primary) ||
        calculation.needsHistoryRebuild(freq.code, markets, changes, primary) ||
        confirmations.any { (level, levelMarkets) ->
            calculation.needsHistoryRebuild(level.code, levelMarkets, changes, primary)
        }
    if (!enabled || smallHistory || !needsHistory) {
        return ChanUtil.buildMultiLevelChart(
            markets,
            freq,
            confirmations,
            primary,
            secondary,
            calculation,
            series,
            changes
        )
    }
    // Checking before and after the yield makes a cancelled coroutine throw CancellationException
    // instead of starting another batch.
    val cooperativeAfterBatch: suspend () -> Unit = {
        coroutineContext.ensureActive()
        yieldToUi()
        coroutineContext.ensureActive()
    }
    return ChanUtil.initializeWithDivergenceConfirmation(
        markets,
        freq,
        confirmations,
        primary,
        secondary,
        calculation,
        series,
        cooperativeAfterBatch
    )
}
}
