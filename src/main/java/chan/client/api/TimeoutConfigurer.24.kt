package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Only the request timeout is set; other timeouts stay unchanged.
 */
class TimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(block: HttpTimeoutConfig) {
        block.requestTimeoutMillis = timeoutMs
    }
}
