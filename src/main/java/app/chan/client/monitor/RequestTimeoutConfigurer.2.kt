package app.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

/** 设置请求超时时间（毫秒）。 */
class RequestTimeoutConfigurer(private val timeoutMillis: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        // Applies one limit to the whole request, in milliseconds.
        config.requestTimeoutMillis = timeoutMillis
    }
}
