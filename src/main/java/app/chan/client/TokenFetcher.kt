/*
 * Refreshes the user token with the argument false and maps any failed Result to null.
 */
package app.chan.client

import chan.client.api.UserRepository
import kotlinx.coroutines.CoroutineScope

class TokenFetcher(private val userRepository: UserRepository) {
    suspend fun fetchToken(scope: CoroutineScope): dzx.chan.client.api.data.Token? =
        userRepository.refreshToken(false).getOrNull()
}
