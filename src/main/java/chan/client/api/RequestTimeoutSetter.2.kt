package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

/**
 * Sets only the request timeout. Connect and socket timeouts keep their configured values.
 */
internal class RequestTimeoutSetter(private val timeoutMillis: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(it: HttpTimeoutConfig) {
        it.requestTimeoutMillis = timeoutMillis
    }
}
