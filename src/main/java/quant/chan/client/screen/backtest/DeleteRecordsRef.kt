/*
 * Wraps the view model's batch delete as a function and passes the id set and the onDone callback
 * through unchanged.
 */
package quant.chan.client.screen.backtest

internal class DeleteRecordsRef(private val viewModel: BacktestViewModel) : (Set<String>, (Set<String>) -> Unit) -> Unit {
    override fun invoke(ids: Set<String>, onDone: (Set<String>) -> Unit) {
        viewModel.deleteRecords(ids, onDone)
    }
}
