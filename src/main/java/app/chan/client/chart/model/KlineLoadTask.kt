/*
 * Loads K-line bars for one security and request, then writes them into the chart view model's
 * state in stages. A fetched response with finalized bars is shown first, reusing a cached
 * snapshot when one matches. Next, confirmation markets and series are fetched. Finally either a
 * refresh is requested or the indicators are recomputed. Because other requests can replace this
 * one while it is suspended, results are written only after isCurrentRequest checks. A failure
 * marks the refresh as failed and either keeps the markets already shown or clears the chart.
 */
package app.chan.client.chart.model

import androidx.lifecycle.viewModelScope
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.AppDispatchers
import dzx.chan.client.model.Security
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class KlineLoadTask(
    private val chartState: StandardChartState,
    private val viewModel: ChartViewModel,
    private val security: Security,
    private val request: KlineRequest,
) {
    /**
     * Before loading, if the chart state has a security with an unsubscribe topic for its current
     * frequency, a SettingSaver is launched on the IO dispatcher in viewModelScope. It is not
     * awaited, so it runs apart from this task's own cancellation.
     */
    suspend operator fun invoke() {
        chartState.security?.let { security ->
            security.getUnsubscribeFreqTopic(chartState.klineFreq)?.let {
                viewModel.viewModelScope.launch(AppDispatchers.ioDispatcher) {
                    SettingSaver(it, chartState)(this)
                }
            }
        }

        try {
            // The response may be null, and the cursor tracker is reset with its liveCursor even
            // then.
            val response = viewModel.runFetchBlock {
                FetchKlineLambda(security, request)()
            }
            viewModel.cursorTracker.reset(response?.liveCursor)
            // The market data status is written only while this request is still the current one,
            // so a stale load cannot overwrite a newer status.
            if (viewModel.isCurrentRequest(security, request)) {
                response?.let { latestResponse ->
                    viewModel.mutableState.update { current ->
                        current.copy(marketDataStatus = MarketDataStatus(latestResponse.asOf, latestResponse.validUntil))
                    }
                }
            }
            // These configs are captured before any suspension, so they can be compared with the
            // state after fetchMarket to detect a config change made meanwhile.
            var primary = viewModel.state.value.primaryChartConfig
            var secondary = viewModel.state.value.secondaryChartConfig
            // Only a response with finalized bars enters the snapshot path; a null or empty
            // response goes straight to fetchSeries and the refresh decision.
            response?.takeIf { it.finalizedBars.isNotEmpty() }?.let {
                // When a cached snapshot exists, its market data is reused and buildMarketData is
                // skipped.
                var cachedSnapshot = viewModel.reuseSnapshot(security, request, it, primary, secondary)
                var markets = cachedSnapshot?.marketData ?: withContext(AppDispatchers.defaultDispatcher) {
                    viewModel.buildMarketData(request.freq, it)
                }
                // The loaded bars are applied at once with the confirmation markets already in
                // state, before the slower fetchMarket call.
                viewModel.applyLoaded(markets, security, request, viewModel.state.value.confirmationMarkets)
                var confirmationMarkets = viewModel.fetchMarket(
                    security = security,
                    adjustmentType = request.adjustmentType,
                    klineFreq = request.freq,
                    currentPrimaryConfig = primary,
                    prefetchedSnapshot = cachedSnapshot,
                )
                val currentPrimary = viewModel.state.value.primaryChartConfig
                val currentSecondary = viewModel.state.value.secondaryChartConfig
                // If the primary config changed during fetchMarket, the fetched confirmation
                // markets belong to the old config, so the ones in state are used instead.
                if (primary != currentPrimary) {
                    confirmationMarkets = viewModel.state.value.confirmationMarkets
                }
                // The cached snapshot no longer fits the current chart configs, so rebuild the market data.
                if (cachedSnapshot != null && !cachedSnapshot.matches(
                        viewModel.resolveState(security, request, currentPrimary, currentSecondary),
                    )
                ) {
                    markets = withContext(AppDispatchers.defaultDispatcher) {
                        viewModel.buildMarketData(request.freq, it)
                    }
                    cachedSnapshot = null
                }
                // With a type A, code 1, frequency code d and adjustment X, this key is "A:1|d|X".
                val requestKey = "${security.type}:${security.code}|${request.freq.code}|${request.adjustmentType}"
                val chanSnapshot = viewModel.loadSnapshot(
                    markets = markets,
                    primaryChartConfig = currentPrimary,
                    secondaryChartConfig = currentSecondary,
                    klineFreq = request.freq,
                    confirmationMarkets = confirmationMarkets,
                    security = requestKey,
                    reuseSnapshot = cachedSnapshot,
                )
                // This is checked again after loadSnapshot suspends; returning here also skips
                // fetchSeries, the refresh and the verify scheduling.
                if (!viewModel.isCurrentRequest(security, request)) return
                viewModel.applyUpdate(chanSnapshot) { current ->
                    buildState(markets, security, confirmationMarkets, chanSnapshot, currentPrimary, currentSecondary, current)
                }
                viewModel.notices.tryEmit(MarketDataLoadedNotice(security, request.adjustmentType))
                viewModel.logger.d { "使用本地缓存显示: ${it.finalizedBars.size}" }
            }
            // This uses the primary config captured at the start, not one changed during the load.
            viewModel.fetchSeries(security, request.freq, primary)
            // A missing response, or one that asks for a refresh on visit, is passed to
            // refreshKline. Otherwise the data is treated as fresh and only the loading flag is
            // cleared.
            if (response == null || response.needsRefreshOnVisit()) {
                viewModel.refreshKline(
                    existingResponse = response,
                    security = security,
                    request = request,
                    primaryConfig = primary,
                    secondaryConfig = secondary,
                )
            } else if (viewModel.isCurrentRequest(security, request)) {
                viewModel.mutableState.update { it.copy(isLoading = false) }
                val refreshedPrimary = viewModel.state.value.primaryChartConfig
                val confirmationMarkets = viewModel.fetchMarket(
                    security = security,
                    adjustmentType = request.adjustmentType,
                    klineFreq = request.freq,
                    currentPrimaryConfig = refreshedPrimary,
                )
                // The indicators are recomputed only if this request is still current, the primary
                // config did not change during the fetch, and the confirmation markets actually
                // differ.
                if (viewModel.isCurrentRequest(security, request) &&
                    refreshedPrimary == viewModel.state.value.primaryChartConfig &&
                    confirmationMarkets != viewModel.state.value.confirmationMarkets
                ) {
                    val chanSnapshot = viewModel.loadSnapshot(
                        viewModel.state.value.markets,
                        refreshedPrimary,
                        viewModel.state.value.secondaryChartConfig,
                        request.freq,
                        confirmationMarkets,
                    )
                    viewModel.applyUpdate(chanSnapshot) { current ->
                        withIndicators(confirmationMarkets, chanSnapshot, current)
                    }
                }
            }
            // Verification is scheduled with the configs captured at the start.
            if (viewModel.isCurrentRequest(security, request)) {
                viewModel.scheduleVerifyFor(security, request, primary, secondary)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.logger.e(e) { "加载 K 线数据失败: ${e.message}" }
            if (viewModel.isCurrentRequest(security, request)) {
                viewModel.mutableState.update { it.copy(marketDataStatus = it.marketDataStatus.copy(refreshFailed = true)) }
                viewModel.mutableState.update { current ->
                    if (current.markets.isNotEmpty()) {
                        current.copy(isLoading = false)
                    } else {
                        current.copy(
                            isLoading = false,
                            resetChart = true,
                            markets = emptyList(),
                            confirmationMarkets = emptyMap(),
                            chan = Chan(),
                        )
                    }
                }
            }
        }
    }

    /**
     * resetChart is true when the state was still loading or had no markets, as on a first load.
     * The frequency and adjustment are taken from this task's request.
     */
    private fun buildState(
        markets: List<MarketData>,
        security: Security,
        confirmationMarkets: Map<KlineFreq, List<MarketData>>,
        chan: Chan,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        current: StandardChartState,
    ) = current.copy(
        isLoading = false,
        security = security,
        adjustmentType = request.adjustmentType,
        klineFreq = request.freq,
        resetChart = current.isLoading || current.markets.isEmpty(),
        markets = markets,
        confirmationMarkets = confirmationMarkets,
        chan = chan,
        primaryChartConfig = primaryConfig,
        secondaryChartConfig = secondaryConfig,
    )

    /**
     * resetChart is false here because the bars are unchanged; only the confirmation markets and
     * the Chan are replaced.
     */
    private fun withIndicators(
        confirmationMarkets: Map<KlineFreq, List<MarketData>>,
        chan: Chan,
        current: StandardChartState,
    ) = current.copy(
        confirmationMarkets = confirmationMarkets,
        chan = chan,
        resetChart = false,
    )
}
