package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout; connect and socket timeouts stay unchanged.
 */
class RequestTimeoutConfigurer(
    private val timeoutMillis: Long,
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
