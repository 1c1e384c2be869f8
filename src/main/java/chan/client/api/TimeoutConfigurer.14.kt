package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * 定义请求超时
 */
internal class TimeoutConfigurer(
    private val timeoutMillis: Long,
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Only the total request timeout is set; connect and socket timeouts stay unchanged.
     */
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
