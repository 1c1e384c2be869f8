/*
 * Builds a Chan chart from market data, either for one series or across several kline frequencies
 * for divergence confirmation. buildChart only forwards its arguments to the package-level
 * buildChart, passing seriesId as symbol. Both multi-level entry points first call
 * buildConfirmationInput, which turns the current frequency and the configured buy and sell scopes
 * into an ordered list of (level code, markets) pairs and effective scopes. That result then goes
 * either to the synchronous buildDivergenceChart or, in the suspending path, to the calculator's
 * calculateAsync, which also gets a per-batch progress callback.
 */
package app.chan.client.util

import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.chart.model.Chan
import app.chan.client.chart.model.MarketData

object ChanUtil {

    fun buildChart(
        markets: List<MarketData>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig = SecondaryChartConfig(),
        calculator: ChartCalculator? = null,
        seriesId: String = "chart",
        changes: Map<String, ChanMarketChange> = emptyMap()
    ): Chan = app.chan.client.util.buildChart(
        data = markets,
        primaryConfig = primaryConfig,
        secondaryConfig = secondaryConfig,
        calculator = calculator,
        symbol = seriesId,
        changes = changes
    )

    /**
     * The scopes passed on are the effective ones from buildConfirmationInput, not necessarily
     * those in primaryConfig, since a frequency with no lower level forces both to CURRENT_LEVEL.
     */
    fun buildMultiLevelChart(
        markets: List<MarketData>,
        freq: KlineFreq,
        confirmationMarkets: Map<KlineFreq, List<MarketData>>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig = SecondaryChartConfig(),
        calculator: ChartCalculator? = null,
        seriesId: String = "chart",
        changes: Map<String, ChanMarketChange> = emptyMap()
    ): Chan {
        val input = buildConfirmationInput(markets, freq, confirmationMarkets, primaryConfig)
        return app.chan.client.util.buildDivergenceChart(
            levels = input.levels,
            primaryConfig = primaryConfig,
            secondaryConfig = secondaryConfig,
            buyScope = input.buyScope,
            sellScope = input.sellScope,
            calculator = calculator,
            symbol = seriesId,
            changes = changes
        )
    }

    /**
     * Suspending counterpart of buildMultiLevelChart that runs on the given calculator under
     * seriesId as key; afterBatch is handed over as onProgress, so it runs at whatever points
     * calculateAsync reports progress.
     */
    internal suspend fun initializeWithDivergenceConfirmation(
        currentMarkets: List<MarketData>,
        currentFreq: KlineFreq,
        confirmationMarkets: Map<KlineFreq, List<MarketData>>,
        primaryChartConfig: PrimaryChartConfig,
        secondaryChartConfig: SecondaryChartConfig,
        calculationSession: ChartCalculator,
        seriesId: String,
        afterBatch: suspend () -> Unit
    ): Chan {
        val input = buildConfirmationInput(currentMarkets, currentFreq, confirmationMarkets, primaryChartConfig)
        return calculationSession.calculateAsync(
            key = seriesId,
            list = input.levels,
            config = primaryChartConfig,
            secondaryConfig = secondaryChartConfig,
            divergenceConfirmationScope = input.sellScope,
            buy1DivergenceConfirmationScope = input.buyScope,
            onProgress = afterBatch
        )
    }

    /**
     * 按买卖背驰确认范围中较大的一个选出所需级别；首个级别使用当前行情，其余取确认行情。
     */
    private fun buildConfirmationInput(
        markets: List<MarketData>,
        freq: KlineFreq,
        confirmationMarkets: Map<KlineFreq, List<MarketData>>,
        config: PrimaryChartConfig
    ): ConfirmationInput {
        // Without a lower frequency both scopes become CURRENT_LEVEL whatever the config says, so
        // no lower level is ever requested for such a frequency.
        val hasLower = freq.nextLowerOrNull() != null
        val buyScope = if (!hasLower) DivergenceConfirmationScope.CURRENT_LEVEL else config.buy1DivergenceConfirmationScope
        val sellScope = if (!hasLower) DivergenceConfirmationScope.CURRENT_LEVEL else config.sell1DivergenceConfirmationScope
        // Takes the wider of the two scopes, ordered CURRENT_LEVEL, CURRENT_AND_LOWER_LEVEL,
        // ALL_LEVELS; for example buy CURRENT_LEVEL with sell CURRENT_AND_LOWER_LEVEL falls
        // through to CURRENT_AND_LOWER_LEVEL.
        val maxScope = when {
            buyScope == DivergenceConfirmationScope.CURRENT_LEVEL &&
                sellScope == DivergenceConfirmationScope.CURRENT_LEVEL -> DivergenceConfirmationScope.CURRENT_LEVEL
            buyScope == DivergenceConfirmationScope.ALL_LEVELS ||
                sellScope == DivergenceConfirmationScope.ALL_LEVELS -> DivergenceConfirmationScope.ALL_LEVELS
            else -> DivergenceConfirmationScope.CURRENT_AND_LOWER_LEVEL
        }
        val requiredLevels = when (maxScope) {
            DivergenceConfirmationScope.CURRENT_LEVEL -> listOf(freq)
            // This branch is reached only when hasLower is true, so the lower frequency is present
            // and the list holds two levels.
            DivergenceConfirmationScope.CURRENT_AND_LOWER_LEVEL -> listOfNotNull(freq, freq.nextLowerOrNull())
            DivergenceConfirmationScope.ALL_LEVELS -> freq.confirmationChainToMinute1()
        }
        // A level absent from confirmationMarkets gets an empty list instead of failing; only
        // index 0 receives markets, whatever level the chain puts first.
        val levels = requiredLevels.mapIndexed { index, level ->
            level.code to if (index == 0) markets else confirmationMarkets[level].orEmpty()
        }
        return ConfirmationInput(levels, buyScope, sellScope)
    }

    /**
     * Holds the level list in required order together with the effective buy and sell scopes.
     */
    private data class ConfirmationInput(
        val levels: List<Pair<String, List<MarketData>>>,
        val buyScope: DivergenceConfirmationScope,
        val sellScope: DivergenceConfirmationScope
    )
}
