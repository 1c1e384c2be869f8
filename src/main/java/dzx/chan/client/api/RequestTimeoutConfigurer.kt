/*
 * Supplies a Ktor timeout block as a function value that sets only the request timeout.
 */
package dzx.chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Ktor HttpTimeout 配置器。
 */
internal class RequestTimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig): Unit {
        config.requestTimeoutMillis = timeoutMs
    }
}
