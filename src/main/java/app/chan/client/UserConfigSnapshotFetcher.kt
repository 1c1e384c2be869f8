/*
 * Fetches the user config snapshot through the shared API client held by GlobalViewModel.
 */
package app.chan.client

import dzx.chan.client.api.data.UserConfigSnapshotResponse
import kotlinx.coroutines.CoroutineScope

// Yields null when the request fails.
internal class UserConfigSnapshotFetcher : suspend (CoroutineScope) -> UserConfigSnapshotResponse? {
    override suspend fun invoke(scope: CoroutineScope): UserConfigSnapshotResponse? {
        val apiClient = GlobalViewModel.apiClient
        // getOrNull discards the failure's exception, so callers cannot tell why the fetch failed.
        return apiClient.fetchConfigSnapshot().getOrNull()
    }
}
