package chan.client.chart

import app.chan.client.chart.model.ChartAction2
import app.chan.client.chart.model.ChartMouseViewModel

/**
 * Callable as a mouse-intent callback. Each intent is passed straight to the view model.
 */
internal class MouseIntentRouter(private val viewModel: ChartMouseViewModel) : (ChartAction2) -> Unit {
    fun handleMouseIntent(intent: ChartAction2) {
        viewModel.handleAction(intent)
    }

    override fun invoke(intent: ChartAction2) = handleMouseIntent(intent)
}
