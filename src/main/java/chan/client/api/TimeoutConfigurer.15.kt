package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

internal class TimeoutConfigurer(
    private val timeoutMillis: Long,
) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(config: HttpTimeoutConfig) {
        // Only the whole-request limit is set; connect and socket timeouts keep the client's
        // defaults.
        config.requestTimeoutMillis = timeoutMillis
    }
}
