package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigBlock(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Sets only the request timeout; other timeout fields are left unchanged.
     */
    override fun invoke(block: HttpTimeoutConfig) {
        block.requestTimeoutMillis = timeoutMs
    }
}
