package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * 请求超时配置
 */
class TimeoutConfigurer(
    private val timeoutMs: Long
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Sets only the total request timeout; other timeouts stay unchanged.
     */
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
