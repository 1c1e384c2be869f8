/*
 * Loads the member's withdrawal history list through the view model's API and returns that Result
 * without further processing.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberWithdrawHistoryResponse
import kotlinx.coroutines.CoroutineScope

/** 提现历史获取器 */
internal class WithdrawHistoryFetcher(
    private val viewModel: MemberViewModel
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<List<MemberWithdrawHistoryResponse>> =
        viewModel.api.getWithdrawHistory()
}
