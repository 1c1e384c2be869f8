/*
 * Wraps a millisecond value as a function that writes it into Ktor's request timeout, for passing
 * to timeout.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class RequestTimeoutConfigurer(private val timeoutMs : Long) : (HttpTimeoutConfig) -> Unit {
    fun configure(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(config: HttpTimeoutConfig) {
        configure(config)
    }
}
