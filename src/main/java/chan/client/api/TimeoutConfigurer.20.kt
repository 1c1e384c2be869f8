package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets a fixed whole-request timeout, in milliseconds, on the Ktor config.
 */
class TimeoutConfigurer(private val timeoutMs: Long) : Function1<HttpTimeoutConfig, Unit> {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
