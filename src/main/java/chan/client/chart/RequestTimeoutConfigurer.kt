/*
 * A Ktor timeout configuration block that sets only the overall request timeout, in milliseconds,
 * wherever an HttpTimeoutConfig lambda is accepted.
 */
package chan.client.chart

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * 超时时间设置 - Response请求超时
 */
class RequestTimeoutConfigurer(private val timeoutMs: Long)
    : (io.ktor.client.plugins.HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig){
        // 接口请求超时时间（包括连接、读写）。
        config.requestTimeoutMillis = timeoutMs
    }
}
