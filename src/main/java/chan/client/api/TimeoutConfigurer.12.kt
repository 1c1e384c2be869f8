package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

internal class TimeoutConfigurer(private val timeoutMs: Long) {
    /**
     * Only the whole-request timeout is set; connect and socket timeouts keep their defaults.
     */
    fun configure(builder: HttpTimeoutConfig) {
        builder.requestTimeoutMillis = timeoutMs
    }
}
