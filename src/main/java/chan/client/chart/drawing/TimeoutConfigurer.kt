/*
 * Wraps a fixed request timeout as a function, so it can be passed where an HttpTimeoutConfig
 * block is expected.
 */
package chan.client.chart.drawing

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(
    private val timeoutMs: Long
) : Function1<HttpTimeoutConfig, Unit> {

    fun applyRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(config: HttpTimeoutConfig): Unit = applyRequestTimeout(config)
}
