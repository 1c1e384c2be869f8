package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

internal class TimeoutConfigurer(
    private val timeoutMs: Long,
) : (HttpTimeoutConfig.() -> Unit) {
    override fun invoke(timeout: HttpTimeoutConfig) {
        // Only the whole-request limit is set; connect and socket timeouts stay unchanged.
        timeout.requestTimeoutMillis = timeoutMs
    }
}
