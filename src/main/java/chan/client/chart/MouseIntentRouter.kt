package chan.client.chart

import app.chan.client.chart.model.ChartMouseIntent
import app.chan.client.chart.model.ChartMouseViewModel

/**
 * Callable as a mouse-intent callback. Each intent is passed straight to the view model.
 */
internal class MouseIntentRouter(private val viewModel: ChartMouseViewModel) : (ChartMouseIntent) -> Unit {
    fun handleMouseIntent(intent: ChartMouseIntent) {
        viewModel.handle(intent)
    }

    override fun invoke(intent: ChartMouseIntent) = handleMouseIntent(intent)
}
