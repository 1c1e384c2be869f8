package app.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(private val timeoutMs: Long) {

    /**
     * Sets only the whole-request timeout; connect and socket timeouts keep their defaults.
     */
    fun configure(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
