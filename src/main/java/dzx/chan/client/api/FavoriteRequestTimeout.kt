/*
 * Applies a fixed millisecond request timeout to a ktor HttpTimeoutConfig when invoked.
 */
package dzx.chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class FavoriteRequestTimeout(private val timeoutMillis: Long) : (HttpTimeoutConfig) -> Unit {
    override operator fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
