/*
 * Wraps the view model's single-record delete as a function taking the record id.
 */
package quant.chan.client.screen.backtest

internal class DeleteRecordRef(private val viewModel: BacktestViewModel) : (String) -> Unit {
    override fun invoke(recordId: String) {
        viewModel.deleteRecord(recordId)
    }
}
