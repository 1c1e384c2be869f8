package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the whole-request timeout; connect and socket timeouts stay unchanged.
 */
class TimeoutConfigurer(private val timeoutMillis: Long) : Function1<HttpTimeoutConfig, kotlin.Unit> {
    override operator fun invoke(timeout: HttpTimeoutConfig) {
        timeout.requestTimeoutMillis = timeoutMillis
    }
}
