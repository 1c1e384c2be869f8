/*
 * Fetches the user sync state through the shared API client, and can attach the message
 * repository's user id.
 */
package app.chan.client

import dzx.chan.client.api.data.UserSyncStateResponse
import dzx.chan.client.message.MessageManager
import kotlinx.coroutines.CoroutineScope

// Yields null when the request fails.
internal class UserSyncStateFetcher(
    private val includeUserId: Boolean
) : suspend (CoroutineScope) -> UserSyncStateResponse? {
    override suspend fun invoke(scope: CoroutineScope): UserSyncStateResponse? {
        val apiClient = GlobalViewModel.apiClient
        // When includeUserId is false, the repository is never read and a null id is sent
        // alongside the flag.
        val userId = if (includeUserId) {
            MessageManager.instance.repository.userId
        } else {
            null
        }
        return apiClient.fetchSyncState(includeUserId, userId).getOrNull()
    }
}
