package app.chan.client.monitor

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout (毫秒); connect and socket timeouts stay as they were.
 */
class RequestTimeoutSetter(private val timeoutMillis: Long) :
    Function1<HttpTimeoutConfig, Unit> {
    override fun invoke(p1: HttpTimeoutConfig) {
        p1.requestTimeoutMillis = timeoutMillis
    }
}
