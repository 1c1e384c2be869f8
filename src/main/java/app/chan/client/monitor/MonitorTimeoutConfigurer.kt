/*
 * Applies a fixed request timeout in milliseconds to Ktor's HttpTimeoutConfig when invoked.
 */
package app.chan.client.monitor

internal class MonitorTimeoutConfigurer(
    private val timeoutMs: Long
) : (io.ktor.client.plugins.HttpTimeoutConfig) -> Unit {
    override fun invoke(config: io.ktor.client.plugins.HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
