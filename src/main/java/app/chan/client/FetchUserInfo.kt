/*
 * Wraps the shared API client's user info fetch as a suspend function of a scope and returns its
 * Result as is.
 */
package app.chan.client

import dzx.chan.client.api.data.UserInfoResponse
import kotlinx.coroutines.CoroutineScope

internal class FetchUserInfo : suspend (CoroutineScope) -> Result<UserInfoResponse> {
    override suspend fun invoke(scope: CoroutineScope): Result<UserInfoResponse> =
        GlobalViewModel.apiClient.fetchUserInfo()
}
