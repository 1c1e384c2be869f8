/*
 * Fetches the member's change-log list by calling the view model's change-log loader and returns
 * its Result unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberChangeLogResponse
import kotlinx.coroutines.CoroutineScope

internal class ChangeLogFetchLambda(private val viewModel: MemberViewModel) {
    suspend fun runWithScope(scope: CoroutineScope): Result<List<MemberChangeLogResponse>> =
        viewModel.changeLogLoader()
}
