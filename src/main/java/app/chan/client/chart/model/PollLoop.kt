/*
 * Waits, checking every 16 ms, until the view model's state stops loading, then runs
 * LoadChartLambda for the action while holding the view model's mutex.
 */
package app.chan.client.chart.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class PollLoop(private val viewModel: ChartViewModel, private val action: ChartAction.ChangePrimaryChartConfig) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Wait until the current load has finished
        while (viewModel.state.value.isLoading) {
            delay(16)
        }
        viewModel.mutex.withLock { LoadChartLambda(viewModel, action)() }
    }
}
