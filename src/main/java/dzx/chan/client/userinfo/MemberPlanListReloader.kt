/*
 * Fetches the member plan list again through the view model's API and passes back the call's
 * Result directly.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPlanResponse
import kotlinx.coroutines.CoroutineScope

internal class MemberPlanListReloader(private val viewModel: MemberViewModel) {
    suspend fun runWithScope(scope: CoroutineScope): Result<List<MemberPlanResponse>> =
        viewModel.api.fetchMemberPlans()
}
