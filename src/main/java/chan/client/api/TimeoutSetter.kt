/*
 * Applies a fixed millisecond request timeout to a Ktor timeout configuration.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutSetter(
    private val timeoutMs: Long
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
