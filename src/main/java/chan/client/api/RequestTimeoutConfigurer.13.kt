package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout; connect and socket timeouts stay untouched.
 */
class RequestTimeoutConfigurer(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(block: HttpTimeoutConfig) {
        block.requestTimeoutMillis = timeoutMs
    }
}
