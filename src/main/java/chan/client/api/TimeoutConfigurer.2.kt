package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(
    private val timeoutMillis: Long,
) : (HttpTimeoutConfig) -> Unit {
    /**
     * Other timeout fields are left untouched.
     */
    override fun invoke(timeoutConfig: HttpTimeoutConfig) {
        timeoutConfig.requestTimeoutMillis = timeoutMillis
    }
}
