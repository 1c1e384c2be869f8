/*
 * Function object that passes each chart mouse action straight to the mouse view model; invoking
 * it is the same as calling handleMouseIntent.
 */
package chan.client.chart

import app.chan.client.chart.model.ChartMouseAction
import app.chan.client.chart.model.ChartMouseViewModel

internal class MouseIntentRouter(private val viewModel: ChartMouseViewModel) : (ChartMouseAction) -> Unit {
    fun handleMouseIntent(intent: ChartMouseAction) {
        viewModel.handleAction(intent)
    }

    override fun invoke(intent: ChartMouseAction) = handleMouseIntent(intent)
}
