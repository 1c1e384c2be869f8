package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout. Connect and socket timeouts are left unchanged.
 */
class TimeoutConfigLambda(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) = configure(config)
    fun configure(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
