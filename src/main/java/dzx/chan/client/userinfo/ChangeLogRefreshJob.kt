/*
 * Runs one change-log refresh for the member view model. It fetches the logs on the IO dispatcher
 * and turns any thrown exception into a failed Result. It then writes the logs or the error into
 * the shared UI state, but only if the refresh counter and resolved user still match the values
 * this job was built with.
 */
package dzx.chan.client.userinfo

import app.chan.client.AppDispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class ChangeLogRefreshJob(
    private val refreshCounter: Long,
    private val viewModel: MemberViewModel,
    private val pair: Pair<String, Long>
) {
    suspend fun runWithScope(scope: CoroutineScope) {
        val result = try {
            withContext(AppDispatchers.ioDispatcher) {
                ChangeLogFetchLambda(viewModel).runWithScope(this)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; otherwise the generic
            // Exception catch below would swallow it.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Ignore results that belong to an outdated refresh or a different user
        if (refreshCounter == viewModel.refreshCounter && pair == viewModel.resolvedUser) {
            result.onSuccess { changeLogs ->
                viewModel.mutableUiState.update {
                    // Both success and failure clear the loading flag.
                    it.copy(memberChangeHistory = changeLogs, isLoadingMemberChangeHistory = false)
                }
            }.onFailure { error ->
                viewModel.mutableUiState.update {
                    it.copy(
                        isLoadingMemberChangeHistory = false,
                        memberChangeHistoryError = error.message ?: "获取权益变动记录失败"
                    )
                }
            }
        }
    }
}
