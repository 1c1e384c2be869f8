package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * 请求超时配置
 */
class RequestTimeoutConfigurer(private val timeoutMillis: Long) : (HttpTimeoutConfig) -> Unit {

    fun configureTimeout(config: HttpTimeoutConfig) {
        // Sets only the whole-request timeout; connect and socket timeouts are untouched.
        config.requestTimeoutMillis = timeoutMillis
    }

    override fun invoke(config: HttpTimeoutConfig) {
        configureTimeout(config)
    }
}
