/*
 * Runs a KlineUpdateCollector while holding viewModel.mutex, so its updates do not interleave with
 * other holders of that lock.
 */
package app.chan.client.chart.model

import kotlinx.coroutines.CoroutineScope

internal class KlineUpdateLauncher(
    private val viewModel: ChartViewModel,
    private val item: BoundedEntryQueue.Item<Pair<Long, ChartAction.HandleMqttMsg>>
) {

    suspend fun runInScope(scope: CoroutineScope) {
        viewModel.mutex.withLock {
            KlineUpdateCollector(item, viewModel).startSuspend()
        }
    }
}
