/*
 * Provides a fixed request timeout as a Ktor timeout configuration lambda by writing timeoutMs
 * into requestTimeoutMillis.
 */
package dzx.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

class MonitorRequestTimeout(private val timeoutMs: Long): (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        configureTimeout(config)
    }

    fun configureTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
