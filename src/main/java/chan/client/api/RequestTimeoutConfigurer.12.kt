package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class RequestTimeoutConfigurer(
    private val timeoutMs: Long
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Sets only the whole-request limit; connect and socket timeouts stay unchanged.
     */
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
