/*
 * Loads a downgrade preview for the requested plan on the IO dispatcher and writes the outcome
 * into the view model's UI state. The fetch runs first. The request id and signed-in user are then
 * rechecked against the view model, and only after that is state touched. A non-null preview
 * becomes a draft carrying the plan's pay type and mobile, the user id and a fresh random hex
 * request id. A null preview or a failure sets an error message and shows a warning toast.
 */
package dzx.chan.client.userinfo

import app.chan.client.AppDispatchers
import dzx.chan.client.api.data.MemberDowngradePreview
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class DowngradePreviewTask(
    private val requestId: Long,
    private val viewModel: MemberViewModel,
    private val userId: String,
    private val plan: AccountIntent.PreviewDowngrade,
) {
    suspend fun runSuspend() {
        val result = withContext(AppDispatchers.ioDispatcher) {
            // The fetcher receives the withContext scope, so it runs inside the IO context.
            DowngradePreviewFetcher(viewModel, plan).runSuspend(this)
        }
        // Drop the result if a newer request started or the signed-in user changed meanwhile.
        if (requestId != viewModel.requestId || userId != viewModel.currentUserIdProvider()) {
            // Returning here skips every update, leaving the loading flag and draft as the newer
            // request set them.
            return
        }
        result.fold(
            onSuccess = { preview: MemberDowngradePreview? ->
                viewModel.mutableUiState.update {
                    // A null preview clears any earlier draft and sets the error text, while a
                    // preview clears the error to an empty string.
                    it.copy(
                        isLoadingDowngradePreview = false,
                        downgradeDraft = preview?.let { value ->
                            MemberDowngradeDraft(
                                preview = value,
                                payType = plan.payType,
                                mobile = plan.mobile,
                                requestId = Uuid.random().toHexString(),
                                account = userId,
                            )
                        },
                        memberErrorMessage = if (preview == null) "无法读取折算预览，请重试" else "",
                    )
                }
                if (preview == null) {
                    ToasterViewModel.showWarning("无法读取折算预览，请重试")
                }
            },
            onFailure = { error ->
                val message = error.message ?: "读取折算预览失败，请重试"
                viewModel.mutableUiState.update {
                    // Failure keeps the existing draft. When the throwable has no message, the
                    // default text is used.
                    it.copy(
                        isLoadingDowngradePreview = false,
                        memberErrorMessage = message,
                    )
                }
                ToasterViewModel.showWarning(message)
            },
        )
    }
}
