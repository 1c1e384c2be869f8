package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Applies to one request. Connect and socket timeouts keep their configured values.
 */
internal class RequestTimeoutConfigurer(private val timeoutMillis: Long) :
    (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
