/*
 * Reloads klines for the selected security, either as a full reset or as a limited fetch. A
 * version and filter-key guard runs first. A reset bumps requestCounter, cancels running jobs and
 * clears cached series before refreshing, while a plain reload fetches directly. Both paths go
 * through applyResponse with refresh set. Failures set refreshFailed only while the request is
 * still current, and a reset that stays current ends by scheduling verification.
 */
package app.chan.client.chart.model

import chan.client.api.HistoryFilter
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.KlineFreq
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.update

internal class ReloadKlineLambda(
    private val version: Long,
    private val viewModel: ChartViewModel,
    private val label: String,
    private val reset: Boolean
) {
    suspend operator fun invoke(): Boolean {
        // A reload whose version or filter key is out of date is aborted as cancelled rather than
        // returning false.
        if (version != viewModel.requestCounter.value || label != HistoryFilter.cacheKey()) {
            throw CancellationException("行情选择已变化")
        }
        val snapshotState = viewModel.state.value
        val security = snapshotState.security ?: return false
        // No selection, an active load or KlineFreq.NONE returns false and fetches nothing.
        return if (snapshotState.isLoading || snapshotState.klineFreq == KlineFreq.NONE) {
            false
        } else {
            val reqSnapshot = KlineRequest(
                code = security.code,
                type = security.type,
                freq = snapshotState.klineFreq,
                adjustmentType = snapshotState.adjustmentType,
                maxRecords = viewModel.limit
            )
            if (reset) {
                // Bumping the counter makes older reloads fail their version checks.
                // requestedVersion is read after this, so this reload still counts as current.
                viewModel.requestCounter.update { it + 1L }
                viewModel.loadJob?.cancel()
                viewModel.snapshotJob?.cancel()
                viewModel.verifyJob?.cancel()
                viewModel.scopeJob.cancelChildren()
                viewModel.pendingRequest = null
                viewModel.activeRequest = null
                // The trailing separator keeps the prefix exact: a frequency code "1" builds
                // "…|1|", which does not match keys for code "15".
                val rangeCount =
                    "${HistoryFilter.cacheKey()}|${security.type}:${security.code}|${snapshotState.klineFreq.code}|"
                viewModel.seriesCache.removeByPrefix(rangeCount)
                viewModel.latestSlot.clear()
            }
            val requestedVersion = viewModel.requestCounter.value
            try {
                val response = if (reset) {
                    // A reset refreshes the cache and passes a null response to applyResponse.
                    viewModel.runFetchBlock { KlineCacheRefresher(security, snapshotState, reqSnapshot).refreshKlineCache() }
                    null
                } else {
                    viewModel.runFetchBlock { KlineRequestLoader(security, snapshotState, reqSnapshot).fetchKlineLimited() }
                }
                viewModel.applyResponse(
                    response,
                    security,
                    reqSnapshot,
                    snapshotState.primaryChartConfig,
                    snapshotState.secondaryChartConfig,
                    refresh = true
                )
            } catch (ce: CancellationException) {
                // Cancellation is rethrown before the general handler, so it never sets
                // refreshFailed.
                throw ce
            } catch (ex: Exception) {
                // Only a still-current request may mark the refresh as failed
                if (requestedVersion == viewModel.requestCounter.value) {
                    viewModel.mutableState.update {
                        it.copy(
                            marketDataStatus = it.marketDataStatus.copy(refreshFailed = true)
                        )
                    }
                }
                // The error still propagates after the status flag is set.
                throw ex
            } finally {
                // Verification is scheduled only for a reset that no later request has overtaken.
                if (reset
                    && requestedVersion == viewModel.requestCounter.value
                    && viewModel.isCurrentRequest(security, reqSnapshot)
                ) {
                    viewModel.scheduleVerifyFor(
                        target = security,
                        req = reqSnapshot,
                        primaryChartConfig = snapshotState.primaryChartConfig,
                        secondaryChartConfig = snapshotState.secondaryChartConfig
                    )
                }
            }
        }
    }
}
