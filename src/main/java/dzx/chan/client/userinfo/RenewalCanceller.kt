/*
 * Cancels renewal of the current membership level through the API and returns its Result.
 */
package dzx.chan.client.userinfo

import kotlinx.coroutines.CoroutineScope

/** 续费取消执行器 */
internal class RenewalCanceller(
    private val viewModel: MemberViewModel
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<Unit> =
        viewModel.api.cancelRenewalCurrentLevel()
}
