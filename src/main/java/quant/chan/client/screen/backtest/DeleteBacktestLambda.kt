/*
 * Deletes one backtest record through the repository when enabled. When disabled, it reports
 * success without deleting.
 */
package quant.chan.client.screen.backtest

class DeleteBacktestLambda(private val enabled: Boolean, private val vm: BacktestViewModel, private val detailId: String) {
    suspend fun runSuspend(recordId: String): Result<*> =
        if (enabled) vm.backtestRepository.deleteRecord(recordId, detailId) else Result.success(Unit)
}
