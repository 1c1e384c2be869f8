package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the whole-request timeout; other timeouts keep their configured values.
 */
class RequestTimeoutSetter(private val timeoutMillis: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
