package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Caps the whole request, from sending to the last response byte.
 */
internal class RequestTimeoutConfigurer(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
