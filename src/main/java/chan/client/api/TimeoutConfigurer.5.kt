package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Usable as a timeout lambda; sets only the request timeout.
 */
class TimeoutConfigurer(private val timeoutMillis: Long) : (HttpTimeoutConfig) -> Unit {

    fun applyTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMillis
    }

    override fun invoke(config: HttpTimeoutConfig) {
        applyTimeout(config)
    }

}
