package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Implements Function1 so it can be passed wherever a timeout configuration lambda is expected.
 */
class RequestTimeoutConfigurer(private val timeoutMs: Long) : Function1<HttpTimeoutConfig, Unit> {
    fun configure(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(config: HttpTimeoutConfig) {
        configure(config)
    }
}
