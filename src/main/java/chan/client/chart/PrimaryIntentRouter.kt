/*
 * Function object that forwards each primary chart config intent to the view model's onIntent;
 * invoking it is the same as calling handleIntent.
 */
package chan.client.chart

import app.chan.client.chart.indicator.PrimaryChartConfigIntent
import app.chan.client.chart.indicator.PrimaryChartViewModel

internal class PrimaryIntentRouter(private val viewModel: PrimaryChartViewModel) : (PrimaryChartConfigIntent) -> Unit {
    fun handleIntent(event: PrimaryChartConfigIntent) {
        viewModel.onIntent(event)
    }

    override fun invoke(event: PrimaryChartConfigIntent) = handleIntent(event)
}
