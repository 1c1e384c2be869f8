package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Passed to timeout(); sets only the request timeout, leaving connect and socket timeouts as
 * configured.
 */
internal class RequestTimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
