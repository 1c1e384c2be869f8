/*
 * Fetches the current member's info through the view model's API and passes the call's Result
 * straight back.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberInfoResponse
import kotlinx.coroutines.CoroutineScope

internal class MemberInfoLoader(private val viewModel: MemberViewModel) {
    suspend fun runWithScope(scope: CoroutineScope): Result<MemberInfoResponse> =
        viewModel.api.getMemberInfo()
}
