/*
 * Sets a fixed request timeout, in milliseconds, on any Ktor HttpTimeoutConfig passed in.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * 简单的超时配置类，设置请求超时时间
 */
class TimeoutApplier(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
	override fun invoke(timeout: HttpTimeoutConfig) {
		timeout.requestTimeoutMillis = timeoutMs
	}
}
