package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class RequestTimeoutConfigurer(private val timeoutMs: Long) : Function1<HttpTimeoutConfig, Unit> {
    override fun invoke(requestTimeout: HttpTimeoutConfig) {
        // Sets the whole-request timeout for this call only, in milliseconds.
        requestTimeout.requestTimeoutMillis = timeoutMs
    }
}
