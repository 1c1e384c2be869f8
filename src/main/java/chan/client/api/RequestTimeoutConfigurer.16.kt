package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Wraps a fixed request timeout as a function that can be passed where a timeout setup block is
 * expected.
 */
class RequestTimeoutConfigurer(
    private val timeoutMs: Long
) : (HttpTimeoutConfig) -> Unit {
    fun configureTimeout(timeoutConfiguration: io.ktor.client.plugins.HttpTimeoutConfig) {
        timeoutConfiguration.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(timeoutConfiguration: HttpTimeoutConfig) {
        configureTimeout(timeoutConfiguration)
    }
}
