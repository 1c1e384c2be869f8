/*
 * RequestCoroutine passes this to timeout(); invoking it, or calling configure, sets the config's
 * requestTimeoutMillis to timeoutMillis.
 */
package app.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(val timeoutMillis: Long) :
    (HttpTimeoutConfig) -> Unit {
    fun HttpTimeoutConfig.applyTimeout() {
        requestTimeoutMillis = timeoutMillis
    }

    override fun invoke(block: HttpTimeoutConfig) {
        block.applyTimeout()
    }

    fun configure(config: HttpTimeoutConfig) = invoke(config)
}
