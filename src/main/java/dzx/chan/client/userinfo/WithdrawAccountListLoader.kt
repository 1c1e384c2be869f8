/*
 * Lists the member's withdrawal accounts through the view model's API and passes the call's Result
 * straight back to the caller.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberWithdrawAccountResponse
import kotlinx.coroutines.CoroutineScope

internal class WithdrawAccountListLoader(private val viewModel: MemberViewModel) {
    suspend fun runWithScope(scope: CoroutineScope): Result<List<MemberWithdrawAccountResponse>> =
        viewModel.api.listWithdrawAccounts()
}
