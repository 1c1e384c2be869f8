/*
 * Calls the view model to restore chart settings from a favorite.
 */
package quant.chan.client.screen.backtest

internal class RestoreChartConfigRef(private val viewModel: BacktestViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.restoreChartConfigFromFavorite()
    }
}
