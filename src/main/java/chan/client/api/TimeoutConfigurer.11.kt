package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Implementing Function1 lets an instance be passed wherever a timeout lambda is expected.
 */
class TimeoutConfigurer(private val timeoutMs: Long) : Function1<HttpTimeoutConfig, Unit> {
    fun applyTimeout(t: HttpTimeoutConfig) {
        t.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(t: HttpTimeoutConfig) {
        applyTimeout(t)
    }

}
