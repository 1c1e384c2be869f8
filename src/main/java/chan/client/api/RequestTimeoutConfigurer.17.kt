package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class RequestTimeoutConfigurer(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Only the whole-request timeout is set; connect and socket timeouts are untouched.
     */
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
