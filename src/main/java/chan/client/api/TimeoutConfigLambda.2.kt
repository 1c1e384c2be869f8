package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only requestTimeoutMillis. Connect and socket timeouts are left unchanged.
 */
class TimeoutConfigLambda(
    private val timeoutMillis: Long
) : (HttpTimeoutConfig) -> Unit{
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis =timeoutMillis
    }

}
