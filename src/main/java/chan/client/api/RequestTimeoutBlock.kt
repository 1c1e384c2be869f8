/*
 * Sets only the request timeout of a Ktor HttpTimeoutConfig to the given milliseconds.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

internal class RequestTimeoutBlock(private val timeoutMillis: Long) :
    (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
