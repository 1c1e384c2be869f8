/*
 * Rebuilds the chart after a chart-config action. It reads one state snapshot and, when a security
 * is selected, refetches its series and confirmation markets with the action's primary config. It
 * then builds a chan snapshot from the state's markets and applies it with both configs. The
 * action must be a ChangePrimaryChartConfig, because each cast throws ClassCastException
 * otherwise.
 */
package app.chan.client.chart.model

internal class LoadChartLambda(
    private val viewModel: ChartViewModel,
    private val action: ChartAction
) {
    suspend operator fun invoke() {
        val snapshotState = viewModel.state.value
        val target = snapshotState.security
        // Starts from the current confirmation markets, so with no security selected they are kept
        // as they are.
        var indicatorMap = viewModel.state.value.confirmationMarkets
        if (target != null) {
            val calcAction = action as ChartAction.ChangePrimaryChartConfig
            viewModel.fetchSeries(target, snapshotState.klineFreq, calcAction.primaryChartConfig)
            indicatorMap = viewModel.fetchMarket(
                security = target,
                adjustmentType = snapshotState.adjustmentType,
                klineFreq = snapshotState.klineFreq,
                currentPrimaryConfig = calcAction.primaryChartConfig
            )
        }
        // Markets come from live state rather than the earlier snapshot, so changes made since the
        // snapshot are included.
        val seriesForSnapshot = viewModel.state.value.markets
        val calcAction = action as ChartAction.ChangePrimaryChartConfig
        val result = viewModel.loadSnapshot(
            markets = seriesForSnapshot,
            primaryChartConfig = calcAction.primaryChartConfig,
            secondaryChartConfig = calcAction.secondaryChartConfig,
            klineFreq = snapshotState.klineFreq,
            confirmationMarkets = indicatorMap
        )
        // The new configs and confirmation markets are written together with the result as chan.
        viewModel.applyUpdate(result) {
            val calcAction = action as ChartAction.ChangePrimaryChartConfig
            it.copy(
                confirmationMarkets = indicatorMap,
                chan = result,
                primaryChartConfig = calcAction.primaryChartConfig,
                secondaryChartConfig = calcAction.secondaryChartConfig
            )
        }
    }
}
