package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * 请求超时配置器：将请求超时时间写入 [HttpTimeoutConfig]。
 */
class RequestTimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    fun configure(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }

    /**
     * Lets an instance be passed wherever a timeout configuration function is expected.
     */
    override fun invoke(config: HttpTimeoutConfig) {
        configure(config)
    }
}
