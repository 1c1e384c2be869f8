package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout and leaves the other timeouts unchanged.
 */
class TimeoutConfigurer(private val timeoutMs: Long) : Function1<HttpTimeoutConfig, Unit> {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
