/*
 * Requests the member's info again through the view model's API and returns that call's Result
 * without change.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberInfoResponse
import kotlinx.coroutines.CoroutineScope

internal class MemberInfoRefresher(private val viewModel: MemberViewModel) {
    suspend fun runWithScope(scope: CoroutineScope): Result<MemberInfoResponse> =
        viewModel.api.getMemberInfo()
}
