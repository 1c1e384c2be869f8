/*
 * Waits 300 milliseconds, then asks the global view model to open member benefits.
 */
package quant.chan.client.screen.backtest

import app.chan.client.GlobalViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedRefreshLambda {
    suspend fun runSuspend(scope: CoroutineScope) { delay(300.toLong()); GlobalViewModel.instance.openMemberBenefits() }
}
