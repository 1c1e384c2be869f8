package chan.client.chart

import app.chan.client.chart.indicator.PrimaryChartStateIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel

/**
 * Callable, so it can go wherever an intent callback is expected. Each intent is passed straight
 * to the view model.
 */
internal class PrimaryIntentRouter(private val viewModel: PrimaryChartViewModel) : (PrimaryChartStateIntent) -> Unit {
    fun handleIntent(event: PrimaryChartStateIntent) {
        viewModel.handle(event)
    }

    override fun invoke(event: PrimaryChartStateIntent) = handleIntent(event)
}
