/*
 * Fetches the downgrade preview for the intent's plan code by delegating to the view model's
 * loader, returning its Result unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberDowngradePreview
import kotlinx.coroutines.CoroutineScope

/** 折算预估获取器 */
internal class DowngradePreviewFetcher(
    private val viewModel: MemberViewModel,
    private val target: AccountIntent.PreviewDowngrade
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<MemberDowngradePreview?> =
        viewModel.downgradePreviewLoader(target.planCode)
}
