/*
 * Wraps a fixed request timeout as a function that can be passed wherever a HttpTimeoutConfig
 * lambda is accepted.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class ApiTimeoutSetter(private val timeoutMs: Long) : ((HttpTimeoutConfig) -> Unit) {
    fun applyTimeout(timeout: HttpTimeoutConfig) {
        timeout.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(timeout: HttpTimeoutConfig) {
        applyTimeout(timeout)
    }
}
