/*
 * Loads the list of member plans from the view model's API and returns the call's Result
 * unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPlanResponse
import kotlinx.coroutines.CoroutineScope

internal class MemberPlanListLoader(private val viewModel: MemberViewModel) {
    suspend fun runWithScope(scope: CoroutineScope): Result<List<MemberPlanResponse>> =
        viewModel.api.fetchMemberPlans()
}
