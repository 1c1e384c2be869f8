/*
 * Function object that sets a fixed request timeout, in milliseconds, on an HttpTimeoutConfig.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class RequestTimeoutConfigurator(
    private val timeoutMs: Long
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(timeoutConfig: HttpTimeoutConfig) {
        timeoutConfig.requestTimeoutMillis = timeoutMs
    }
}
