package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Only the whole-request timeout is set. Connect and socket timeouts are left unchanged.
 */
class ApiTimeoutSetter(
    private val timeoutMillis: Long
) : (HttpTimeoutConfig) -> Unit{
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
