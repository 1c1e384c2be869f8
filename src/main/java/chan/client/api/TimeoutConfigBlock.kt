/*
 * Holds a millisecond value and, when invoked, copies it into a Ktor HttpTimeoutConfig's request
 * timeout.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * 为单次请求设置超时的配置块
 *
 * @property timeoutMillis 请求超时（毫秒）
 */
internal class TimeoutConfigBlock (
    private val timeoutMillis: Long
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }
}
