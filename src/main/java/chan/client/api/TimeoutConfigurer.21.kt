package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the whole-request timeout; other timeouts are left unchanged.
 */
internal class TimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(requestConfig: HttpTimeoutConfig) {
        requestConfig.requestTimeoutMillis = timeoutMs
    }
}
