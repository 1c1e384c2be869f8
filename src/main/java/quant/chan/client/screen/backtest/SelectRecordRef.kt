/*
 * Forwards a chosen record id to the view model's record selection.
 */
package quant.chan.client.screen.backtest

internal class SelectRecordRef(private val viewModel: BacktestViewModel) : (String) -> Unit {
    override fun invoke(recordId: String) {
        viewModel.selectRecord(recordId)
    }
}
