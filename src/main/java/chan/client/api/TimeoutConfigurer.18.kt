package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Applies the same timeout as a reusable config function.
 */
class TimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
