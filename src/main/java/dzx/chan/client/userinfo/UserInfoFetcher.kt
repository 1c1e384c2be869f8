/*
 * Fetches the user's info through the view model's API and returns the API's Result unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.UserInfoResponse
import kotlinx.coroutines.CoroutineScope

/** 用户信息获取器 */
internal class UserInfoFetcher(
    private val viewModel: MemberViewModel
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<UserInfoResponse> =
        viewModel.api.fetchUserInfo()
}
