/*
 * Function object that writes a fixed millisecond value into requestTimeoutMillis; applyTimeout
 * simply calls invoke.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }

    fun applyTimeout(config: HttpTimeoutConfig) = invoke(config)
}
