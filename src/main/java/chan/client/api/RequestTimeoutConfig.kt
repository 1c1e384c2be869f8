/*
 * Wraps a millisecond timeout as a function that sets requestTimeoutMillis on a Ktor
 * HttpTimeoutConfig.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class RequestTimeoutConfig(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    fun configureRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(config: HttpTimeoutConfig) {
        configureRequestTimeout(config)
    }

}
