package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    fun configure(config: HttpTimeoutConfig) {
        // Only the overall request timeout is set; connect and socket timeouts stay unchanged.
        config.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(config: HttpTimeoutConfig) {
        configure(config)
    }
}
