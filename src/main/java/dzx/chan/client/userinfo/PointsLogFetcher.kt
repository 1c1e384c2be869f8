/*
 * Loads the member's points log list through the view model's API and passes back the API's Result
 * unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPointsLogResponse
import kotlinx.coroutines.CoroutineScope

/** 积分流水获取器 */
internal class PointsLogFetcher(
    private val viewModel: MemberViewModel
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<List<MemberPointsLogResponse>> =
        viewModel.api.getMemberPointsLogs()
}
