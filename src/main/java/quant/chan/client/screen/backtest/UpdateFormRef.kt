/*
 * Passes a transform from one form state to another on to the view model's updateForm.
 */
package quant.chan.client.screen.backtest

internal class UpdateFormRef(private val viewModel: BacktestViewModel) : ((BacktestFormState) -> BacktestFormState) -> Unit {
    override fun invoke(transform: (BacktestFormState) -> BacktestFormState) {
        viewModel.updateForm(transform)
    }
}
