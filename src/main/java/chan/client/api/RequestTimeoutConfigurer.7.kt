package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Usable as a timeout block. It sets only the request timeout, leaving the other timeouts
 * unchanged.
 */
class RequestTimeoutConfigurer(private val millis: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = millis
    }
}
