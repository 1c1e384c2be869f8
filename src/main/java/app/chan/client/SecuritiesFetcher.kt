/*
 * Thin wrapper that fetches the securities list and passes the repository's Result through, so
 * failures stay visible to callers.
 */
package app.chan.client

import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.SecuritiesResponse
import kotlinx.coroutines.CoroutineScope

class SecuritiesFetcher(private val repository: SecurityRepository) {
    suspend fun fetchSecurities(scope: CoroutineScope): Result<SecuritiesResponse> =
        repository.fetchSecurities()
}
