/*
 * Deletes a list of backtest record ids through BatchDeleter, passing isActive along unchanged.
 */
package quant.chan.client.screen.backtest

import app.chan.client.util.BatchDeleter
import app.chan.client.util.BatchDeletionResult
import kotlinx.coroutines.CoroutineScope

class BatchDeleteLambda(private val ids: List<String>, private val isActive: () -> Boolean, private val enabled: Boolean, private val vm: BacktestViewModel, private val detailId: String) {
    /**
     * Each record id gets a new DeleteBacktestLambda sharing the same enabled flag and detailId,
     * and the result may be null.
     */
    suspend fun runSuspend(scope: CoroutineScope): BatchDeletionResult? = BatchDeleter.deleteBatch(ids, isActive) { recordId -> DeleteBacktestLambda(enabled, vm, detailId).runSuspend(recordId) }
}
