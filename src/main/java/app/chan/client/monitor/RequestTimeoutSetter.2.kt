package app.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Applies timeoutMs as the request timeout; other timeouts stay untouched.
 */
class RequestTimeoutSetter(

    /** 毫秒 */
    private val timeoutMs: Long
) : (HttpTimeoutConfig) -> Unit {
    override operator fun invoke(config: HttpTimeoutConfig) {
        // 请求超时
        config.requestTimeoutMillis = timeoutMs
    }
}
