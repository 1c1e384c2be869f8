/*
 * A function object that sets only requestTimeoutMillis on a Ktor HttpTimeoutConfig, so it can be
 * passed straight to a timeout block.
 */
package app.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

class RequestTimeoutConfigurer(
    private val timeoutMillis: Long,
) : (HttpTimeoutConfig) -> Unit {

    override fun invoke(config: HttpTimeoutConfig) = applyConfig(
        config = config,
    )

    fun applyConfig(config: HttpTimeoutConfig) = with(config) {
        requestTimeoutMillis = timeoutMillis
    }
}
