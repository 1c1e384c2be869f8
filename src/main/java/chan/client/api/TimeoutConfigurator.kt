/*
 * Sets a Ktor request timeout from a fixed millisecond value passed in at construction.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

internal class TimeoutConfigurator(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
