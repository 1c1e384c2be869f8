package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(private val timeoutMs: Long) {
    fun applyTimeout(config: HttpTimeoutConfig) {
        // Covers the whole call; connect and socket timeouts are left unchanged.
        config.requestTimeoutMillis = timeoutMs
    }
}
