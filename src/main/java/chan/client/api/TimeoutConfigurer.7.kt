package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the whole-request timeout. Connect and socket timeouts stay unchanged.
 */
internal class TimeoutConfigurer(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
