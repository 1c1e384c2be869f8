package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout, leaving the connect and socket timeouts as they are.
 */
class RequestTimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    fun HttpTimeoutConfig.setRequestTimeout() {
        requestTimeoutMillis = timeoutMs
    }

    override fun invoke(config: HttpTimeoutConfig) {
        config.setRequestTimeout()
    }
}
