package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the whole-request limit. Connect and socket timeouts stay unchanged.
 */
internal class RequestTimeoutConfigurer(
    private val timeoutMs: Long
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
