package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import chan.client.api.HistoryFilter
import chan.client.api.KlineLiveTracker
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.FreqTopics
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import app.chan.client.AppDispatchers
import kotlinx.coroutines.withContext

@Stable
class StandardChartViewModel(
    private val repository: SecurityRepository,
    private val limit: Int?,
) : ViewModel() {

    suspend fun checkForUpdates(): Boolean = refreshMarketData(discardLocal = false)

    suspend fun reloadMarketData(): Boolean = refreshMarketData(discardLocal = true)

    private suspend fun refreshMarketData(discardLocal: Boolean): Boolean {
        // Both values are read before waiting on the lock, so they reflect the moment the refresh
        // was requested, not when it finally runs.
        val selectionAtStart = marketSelectionVersion.value
        val accessAtStart = HistoryFilter.cacheKey()
        return coroutineExecutor
            .withLock(ReloadKlineLambda(selectionAtStart, this, accessAtStart, discardLocal))
    }

    private suspend fun refreshChart(
        periodConfig: PrimaryChartConfig,
        indicatorConfig: SecondaryChartConfig,
    ) {
        val currentState = state.value
        val security = currentState.security ?: return
        // Only intraday frequencies are refreshed here.
        if (!FreqTopics.isIntradayFreq(currentState.klineFreq)) return
        val request = KlineRequest(security.code, security.type, currentState.klineFreq, currentState.adjustmentType, limit = limit)
        val localCache = runMarketIo(KlineFetcher(security, currentState, this))
        // A cache flagged for refresh on the next visit ends this pass without fetching.
        if (localCache?.refreshOnNextVisit == true) return
        refreshKline(
            localCache = localCache,
            security = security,
            request = request,
            periodConfig = periodConfig,
            indicatorConfig = indicatorConfig,
            useDatabaseCache = true,
        )
    }

    private suspend fun loadKlines(
        freq: KlineFreq,
        periodConfig: PrimaryChartConfig,
        indicatorConfig: SecondaryChartConfig,
    ) {
        val currentState = state.value
        // This copy is taken before fetching and merged with the bars present after fetching, so
        // updates written in between are kept.
        val existingCache = currentState.confirmationMarkets[freq] ?: emptyList()
        val security = currentState.security ?: return
        val localCache = runMarketIo(KlineFetchByPeriodCoroutine(security, freq, currentState, this))
        if (localCache?.refreshOnNextVisit == true) return
        val fetchedBars = runMarketIo {
            repository.fetchKline(
                localCache = localCache,
                request = KlineRequest(
                    code = security.code,
                    type = security.type,
                    freq = freq,
                    adjustmentType = currentState.adjustmentType,
                    limit = limit,
                ),
                allowSync = true,
            ).getOrNull()
        } ?: return
        val progress = apiByFreq.getOrPut(freq) { KlineLiveTracker() }
        // The continuity check must run before advance; once the tracker has moved to this cursor
        // it can no longer tell whether the fetch skipped ahead.
        val hasContinuity = !progress.isBehind(fetchedBars.liveCursor)
        progress.advance(fetchedBars.liveCursor)
        val fetchedMarkets = withContext(AppDispatchers.defaultDispatcher) { buildBars(freq, fetchedBars) }
        // State is read again after the suspensions; if the selected security changed meanwhile,
        // the fetched bars are dropped.
        val snapshotState = state.value
        val currentSecurity = snapshotState.security ?: return
        if (!currentSecurity.isSame(security)) return
        // A gap in the live cursor makes merging unreliable, so the fresh bars replace the cache
        // entry for this freq instead.
        val nextCache = if (hasContinuity) {
            val existingBars = snapshotState.confirmationMarkets[freq] ?: emptyList()
            trimToMaxBars(mergeUpdates(fetchedMarkets, existingCache, existingBars))
        } else {
            fetchedMarkets
        }
        val updatedConfirmationMarkets = snapshotState.confirmationMarkets + (freq to nextCache)
        val snapshot = loadSnapshot(
            bars = snapshotState.markets,
            config = snapshotState.primaryChartConfig,
            indicatorConfig = snapshotState.secondaryChartConfig,
            freq = snapshotState.klineFreq,
            confirmationMarkets = updatedConfirmationMarkets,
        )
            .let { rebaseSnapshot(it, snapshotState.chan, bars = 0) }
        applyUpdate(snapshot) { currentSnapshotState ->
            withIndicators(
                markets = updatedConfirmationMarkets,
                snapshot = snapshot,
                state = currentSnapshotState,
            )
        }
    }

}
