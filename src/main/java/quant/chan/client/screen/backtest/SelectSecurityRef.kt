/*
 * Forwards a chosen security to the view model's selectSecurity as a plain function value.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.model.Security

internal class SelectSecurityRef(private val viewModel: BacktestViewModel) : (Security) -> Unit {
    override fun invoke(security: Security) {
        viewModel.selectSecurity(security)
    }
}
