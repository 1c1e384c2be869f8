package chan.client.chart

import io.ktor.client.plugins.HttpTimeoutConfig

// Applies the request timeout to a preset request
internal class PresetTimeoutConfigurer(private val timeoutMs: Long) :
    (HttpTimeoutConfig) -> Unit {
    /**
     * Only requestTimeoutMillis is set; connect and socket timeouts stay untouched.
     */
    override fun invoke(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }
}
