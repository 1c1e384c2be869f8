/*
 * Fetches securities from the repository and returns their list. It falls back to an empty list
 * when the fetch fails or the response or its securities are null.
 */
package dzx.chan.client.userinfo

import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.SecuritiesResponse
import dzx.chan.client.model.Security
import kotlinx.coroutines.CoroutineScope

class SecuritiesLoader(
    private val repository: SecurityRepository
) {
    suspend fun runSuspend(coroutineScope: CoroutineScope): List<Security> {
        val response: SecuritiesResponse? = repository.fetchSecurities().getOrNull()
        return response?.securities ?: emptyList()
    }
}
