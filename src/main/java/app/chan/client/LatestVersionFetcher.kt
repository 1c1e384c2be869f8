/*
 * Requests the latest app version for the given user terminal from the repository.
 */
package app.chan.client

import chan.client.api.AppRepository
import dzx.chan.client.api.data.AppVersionLatestResponse
import dzx.chan.client.api.data.UserTerminal
import kotlinx.coroutines.CoroutineScope

class LatestVersionFetcher(private val repository: AppRepository, private val terminal: UserTerminal) {
    /**
     * A failed Result becomes null, so the error itself is dropped.
     */
    suspend fun fetchLatestVersion(scope: CoroutineScope): AppVersionLatestResponse? =
        repository.fetchLatestVersion(terminal).getOrNull()
}
