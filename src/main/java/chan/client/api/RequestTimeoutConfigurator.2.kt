package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout; connect and socket timeouts keep their configured values.
 */
class RequestTimeoutConfigurator(private val timeoutMillis: Long) : (HttpTimeoutConfig) -> Unit {

    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
