package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * As a function value, an instance can be passed wherever a timeout block is expected.
 */
class RequestTimeoutConfigurer(
    private val timeoutMillis: Long
) : (HttpTimeoutConfig) -> Unit {

    override fun invoke(config: HttpTimeoutConfig) {
        applyRequestTimeout(config)
    }

    fun applyRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
