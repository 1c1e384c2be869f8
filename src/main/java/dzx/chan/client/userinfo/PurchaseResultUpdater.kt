/*
 * Builds the order on the IO dispatcher, then writes the result into the view model's UI state and
 * clears the loading flag, unless a newer request or an account change has made it stale.
 */
package dzx.chan.client.userinfo

import app.chan.client.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** 购买结果更新器：在后台构建订单，并在请求仍有效时写回界面状态。*/
internal class PurchaseResultUpdater(
    private val requestId: Long,
    private val viewModel: MemberViewModel,
    private val account: String,
    private val plan: AccountIntent.LoadMobileMemberPreview,
    private val planCode: String
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val result = withContext(AppDispatchers.ioDispatcher) {
            OrderBuilder(plan, viewModel, planCode, account).runSuspend(this)
        }

        // 仅当请求未被新的请求替换且账号未变化时才更新状态
        if (requestId == viewModel.orderRequestId && account == viewModel.accountProvider()) {
            viewModel.mutableUiState.update { state ->
                state.copy(
                    mobileMemberPreview = result.getOrNull(),
                    isLoadingMobileMemberPreview = false,
                    mobileMemberPreviewError = result.exceptionOrNull()?.message ?: ""
                )
            }
        }
    }
}
