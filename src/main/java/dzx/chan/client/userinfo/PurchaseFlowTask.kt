/*
 * Loads a price preview for a desktop plan change, then either stores it or submits the purchase
 * through the view model. The downgrade path wraps the preview in a draft with a fresh random hex
 * id, while the other path passes the preview straight to submitPurchase. Both paths load on the
 * IO dispatcher, drop results that are stale or belong to another user, clear the loading flag,
 * and show a warning toast when no preview comes back.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPayType
import app.chan.client.AppDispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid

internal class PurchaseFlowTask(
    private val intent: AccountIntent.DesktopPurchase,
    private val requestId: Long,
    private val viewModel: MemberViewModel,
    private val userId: String
) {
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    suspend fun runSuspend() {
        if (intent.downgrade) {
            val result = withContext(AppDispatchers.ioDispatcher) { viewModel.downgradePreviewLoader(intent.planCode) }
            // Ignore results that belong to an outdated request or to another user.
            if (requestId != viewModel.requestId || userId != viewModel.currentUserIdProvider()) return
            viewModel.mutableUiState.update { it.copy(isLoadingDowngradePreview = false) }
            val preview = result.getOrNull()
            if (preview == null) {
                // The failure's own message is used when it has one; otherwise a fixed fallback
                // text is shown.
                val message = result.exceptionOrNull()?.message ?: "无法读取折算预览，请重试"
                ToasterViewModel.showWarning(message)
                return
            }
            val draft = MemberDowngradeDraft(
                preview = preview,
                payType = intent.payType,
                mobile = false,
                requestId = Uuid.random().toHexString(),
                account = userId
            )
            // With POINTS, the draft is only stored in UI state and nothing is submitted here; any
            // other pay type submits at once with the draft.
            if (intent.payType == MemberPayType.POINTS) {
                viewModel.mutableUiState.update { it.copy(downgradeDraft = draft) }
                return
            }
            viewModel.submitPurchase(
                planCode = intent.planCode,
                payType = intent.payType,
                confirmedDowngrade = false,
                downgradeDraft = draft
            )
        } else {
            val result = withContext(AppDispatchers.ioDispatcher) { viewModel.purchasePreviewLoader(intent.planCode) }
            // Ignore results that belong to an outdated request or to another user.
            if (requestId != viewModel.requestId || userId != viewModel.currentUserIdProvider()) return
            // This path clears the same isLoadingDowngradePreview flag, so both previews share one
            // loading indicator.
            viewModel.mutableUiState.update { it.copy(isLoadingDowngradePreview = false) }
            val preview = result.getOrNull()
            if (preview == null) {
                val message = result.exceptionOrNull()?.message ?: "无法读取会员预览，请重试"
                ToasterViewModel.showWarning(message)
                return
            }
            viewModel.submitPurchase(
                planCode = intent.planCode,
                payType = intent.payType,
                confirmedDowngrade = false,
                changePreview = preview
            )
        }
    }
}
