package app.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the total request timeout; connect and socket timeouts are left alone.
 */
class TimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
